/*
 * Builds a portrait video ad screen in code on a RelativeLayout root: a 9:16 video container at
 * the top, a rounded bottom card with icon, title, description, tag row and action button, an
 * optional download footer, an optional Lottie overlay, and back and volume buttons at the top
 * right. render stores the created views in AdViewHolder fields so other code can bind ad data and
 * handle input. Children of root are added in drawing order, so each later view paints over
 * earlier ones where they overlap.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdTemplateLayout implements AdTemplate {

    public final int type;

    /**
     * The type is kept for getType and also passed to DownloadStatusMapper.map, whose return
     * value, if any, is not used.
     */
    public AdTemplateLayout(int type) {
        this.type = type;
        DownloadStatusMapper.map(type);
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public void render(Context context, RelativeLayout root, AdViewHolder view, AdInfo ad) {
        // Screen width in pixels, read from a static field in DisplayUtils rather than measured
        // from root.
        float screenWidth = DisplayUtils.screenWidth;

        // 根容器背景
        root.setBackgroundColor(Color.BLACK);

        // 视频容器
        view.videoContainer = new FrameLayout(context);
        view.videoContainer.setBackgroundColor(Color.BLACK);
        AdViewFactory.setupVideoContainer(context, view.videoContainer, view);
        // Full-width 9:16 portrait height: a 1080 px wide screen gives round(16 * 1080 / 9) = 1920
        // px, so on tall screens the video can reach under the bottom card.
        int videoHeight = Math.round(16f * screenWidth / 9f);
        // -1 is MATCH_PARENT, so the video spans the root's width at the fixed computed height.
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(-1, videoHeight);
        videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(view.videoContainer, videoParams);

        // 底部渐变卡片
        LinearLayout bottomPanel = new LinearLayout(context);
        bottomPanel.setOrientation(LinearLayout.VERTICAL);

        // Top-to-bottom gradient from a slightly translucent dark grey (alpha 0xE6) to an opaque
        // near-black, so the video shows faintly through the top of the card.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        bg.setColors(new int[]{(int) 0xE61D1D1D, (int) 0xFF18191B});
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners are rounded by 12 dp.
        bg.setCornerRadii(new float[]{DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(12), 0, 0, 0, 0});
        bottomPanel.setBackground(bg);

        // 角标容器（右上角）
        FrameLayout innerCard = new FrameLayout(context);

        // 内容区域
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding is 24 dp against 16 dp on the other sides, leaving extra space below the
        // action button.
        contentLayout.setPadding(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(24));

        // 信息区域（行容器+操作按钮）
        LinearLayout textContent = new LinearLayout(context);
        textContent.setOrientation(LinearLayout.VERTICAL);
        textContent.setGravity(Gravity.START);

        // 行容器（图标+文本）
        LinearLayout rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(Gravity.CENTER_VERTICAL);

        // 图标
        view.iconView = AdViewFactory.createIconView(context, 72);
        // The icon slot is a fixed 72 dp square with 12 dp between it and the text column.
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                DisplayUtils.dpToPx(72), DisplayUtils.dpToPx(72));
        avatarParams.rightMargin = DisplayUtils.dpToPx(12);
        rowContainer.addView(view.iconView, avatarParams);

        // appIconView and iconView hold the same view, so code using either field reaches this
        // icon.
        view.appIconView = view.iconView;

        // 文本布局
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left after the icon and its
        // margin, so the single-line title and description ellipsize instead of widening the row.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        rowContainer.addView(textLayout, textParams);

        // 标题
        view.titleView = new TextView(context);
        view.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.titleView.setTextColor(Color.WHITE);
        view.titleView.setTypeface(null, Typeface.BOLD);
        view.titleView.setGravity(Gravity.START);
        view.titleView.setMaxLines(1);
        view.titleView.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(view.titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 描述
        view.descriptionView = new TextView(context);
        view.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // White at about 70% opacity (alpha 0xB3), dimmer than the title.
        view.descriptionView.setTextColor(0xB3FFFFFF);
        view.descriptionView.setGravity(Gravity.START);
        view.descriptionView.setMaxLines(1);
        view.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = DisplayUtils.dpToPx(4);
        textLayout.addView(view.descriptionView, descParams);

        // 标签容器
        LinearLayout safetyTagsContainer = new LinearLayout(context);
        safetyTagsContainer.setOrientation(LinearLayout.HORIZONTAL);
        safetyTagsContainer.setGravity(Gravity.START);
        // The tag row is created empty and stored in the holder; no tags are added to it here.
        view.tagsContainer = safetyTagsContainer;
        LinearLayout.LayoutParams tagsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tagsParams.topMargin = DisplayUtils.dpToPx(8);
        textLayout.addView(view.tagsContainer, tagsParams);

        textContent.addView(rowContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 操作按钮
        View actionButton = AdViewFactory.createActionButton(context, view);
        // Full width, fixed at 40 dp high and 14 dp below the icon row.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(40));
        btnParams.topMargin = DisplayUtils.dpToPx(14);
        textContent.addView(actionButton, btnParams);
        // The tag lets other code find this view with findViewWithTag("actionButtonContainer")
        // instead of through a holder field.
        actionButton.setTag("actionButtonContainer");

        contentLayout.addView(textContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        innerCard.addView(contentLayout, new FrameLayout.LayoutParams(-1, -2));

        // 角标右上角
        AdLabelFactory.Options tagOpts = new AdLabelFactory.Options();
        tagOpts.position = 0;
        tagOpts.withIcon = false;
        LinearLayout tagView = AdLabelFactory.create(context, ad, tagOpts);
        // AdLabelFactory.create may return null, leaving the card without a badge; otherwise the
        // badge sits in the card's top-end corner, 4 dp from both edges, over the content padding.
        if (tagView != null) {
            FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(-2, -2);
            tagParams.gravity = Gravity.TOP | Gravity.END;
            tagParams.topMargin = DisplayUtils.dpToPx(4);
            tagParams.rightMargin = DisplayUtils.dpToPx(4);
            innerCard.addView(tagView, tagParams);
        }

        // 存入 holder
        view.contentLayout = contentLayout;
        bottomPanel.addView(innerCard, new LinearLayout.LayoutParams(-1, -2));

        // The footer is created only for download interactions. For other ads the video view
        // field is not set here.
        if (AdInteractionUtils.isDownloadInteraction(ad)) {
            AdFooter.Config footerOpts = new AdFooter.Config();
            // The footer gets no background of its own and its container is made transparent, so
            // the card's gradient continues behind it.
            footerOpts.withBackground = false;
            view.videoView = new AdFooter(context, footerOpts, ad);
            view.videoView.container.setBackgroundColor(Color.TRANSPARENT);
            // Added after innerCard, so the footer sits below the card contents inside the same
            // rounded panel.
            bottomPanel.addView(view.videoView.container, new LinearLayout.LayoutParams(-1, -2));
        }

        // 卡片加到底部
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(-1, -2);
        // Anchored to the bottom with a height that follows its content, so adding the footer
        // makes the panel grow upward over the video.
        panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(bottomPanel, panelParams);
        // cardLayout receives the same view as contentLayout, not bottomPanel or innerCard, so
        // both fields address the padded content area.
        view.cardLayout = contentLayout;

        // Lottie 覆盖层容器
        if (ad.getLottieOverlayJson() != null) {
            view.lottieContainer = new FrameLayout(context);
            root.addView(view.lottieContainer, new RelativeLayout.LayoutParams(-1, -1));
        }

        // 顶部返回按钮和音量按钮（显示）
        LinearLayout topButtonsContainer = new LinearLayout(context);
        topButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        topButtonsContainer.setGravity(Gravity.CENTER_VERTICAL);

        // 返回按钮容器
        view.backButton = AdViewFactory.createIconButton(context);
        view.backIcon = new ImageView(context);
        AdViewFactory.bindBackIcon(view.backButton, view.backIcon);

        // 音量按钮容器
        view.volumeButton = AdViewFactory.createIconButton(context);
        // Unlike backIcon, the volume icon view is not kept in the holder and is reached only
        // through volumeButton.
        ImageView audioImg = new ImageView(context);
        AdViewFactory.bindVolumeIcon(view.volumeButton, audioImg);

        // 布局按钮
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(24), DisplayUtils.dpToPx(24), 0);
        topButtonsContainer.addView(view.backButton, backButtonParams);

        LinearLayout.LayoutParams volumeButtonParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(24), DisplayUtils.dpToPx(24), 0);
        volumeButtonParams.leftMargin = DisplayUtils.dpToPx(8);
        topButtonsContainer.addView(view.volumeButton, volumeButtonParams);

        // 放置按钮
        RelativeLayout.LayoutParams topButtonsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Top-right corner with a 16 dp inset; as the last child of root the buttons stay above
        // the overlay and the card.
        topButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topButtonsParams.topMargin = DisplayUtils.dpToPx(16);
        topButtonsParams.rightMargin = DisplayUtils.dpToPx(16);
        root.addView(topButtonsContainer, topButtonsParams);
    }
}

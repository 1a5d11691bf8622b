/*
 * Interpolates between two ShapeData keyframes at a given progress and turns the result into a
 * Path. The same ShapeData and Path objects are reused on every call, so the next call overwrites
 * the returned Path, and callers must copy it to keep it. When the two shapes have different curve
 * counts, a warning is logged once per distinct message through the shared WarningLogger set, and
 * only the common curves are interpolated.
 */
package com.tapsdk.tapad;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

public final class ShapeKeyframeAnimation extends BaseKeyframeAnimation {
   /**
    * Scratch shape reused across calls; its curve list grows or shrinks to match each keyframe
    * pair.
    */
   public final ShapeData shapeData = new ShapeData();
   /**
    * Path rebuilt and returned on every call.
    */
   public final Path operation = new Path();

   public ShapeKeyframeAnimation(List<Keyframe<ShapeData>> keyframes) {
      super(keyframes);
   }

   @Override
   public final Object getValue(Keyframe keyframe, float keyframeProgress) {
      ShapeData shapeStart = (ShapeData) keyframe.startValue;
      ShapeData shapeEnd = (ShapeData) keyframe.endValue;
      ShapeData shapeData = this.shapeData;
      if (shapeData.initialPoint == null) {
         shapeData.initialPoint = new PointF();
      }
      // Closedness is not interpolated: the output is closed if either end shape is closed.
      shapeData.closed = shapeStart.closed || shapeEnd.closed;
      if (shapeStart.curves.size() != shapeEnd.curves.size()) {
         String message = "Curves must have the same number of control points. Shape 1: " + shapeStart.curves.size()
               + "\tShape 2: " + shapeEnd.curves.size();
         HashSet loggedMessages = WarningLogger.loggedMessages;
         // each distinct warning is logged only once
         if (!loggedMessages.contains(message)) {
            Log.w("LOTTIE", message);
            loggedMessages.add(message);
         }
      }
      // Output curves are reused from call to call; their count follows the smaller end shape's on
      // each call, so missing ones are added and extra ones dropped.
      int points = Math.min(shapeStart.curves.size(), shapeEnd.curves.size());
      // For example, a 4-curve start and a 3-curve end give 3 output curves, and an output list of
      // 5 left from an earlier call is cut back to 3.
      for (int i = shapeData.curves.size(); i < points; i++) {
         shapeData.curves.add(new CubicCurveData());
      }
      while (shapeData.curves.size() > points) {
         shapeData.curves.remove(shapeData.curves.size() - 1);
      }
      // Both end shapes need non-null initial points, unlike the output, whose point is created on
      // demand.
      PointF initialStart = shapeStart.initialPoint;
      PointF initialEnd = shapeEnd.initialPoint;
      float initialX = MiscUtils.lerp(initialStart.x, initialEnd.x, keyframeProgress);
      float initialY = MiscUtils.lerp(initialStart.y, initialEnd.y, keyframeProgress);
      if (shapeData.initialPoint == null) {
         shapeData.initialPoint = new PointF();
      }
      shapeData.initialPoint.set(initialX, initialY);
      // The loop indexes both end shapes up to the output's curve count, which neither exceeds.
      for (int i = shapeData.curves.size() - 1; i >= 0; i--) {
         CubicCurveData curveStart = (CubicCurveData) shapeStart.curves.get(i);
         CubicCurveData curveEnd = (CubicCurveData) shapeEnd.curves.get(i);
         PointF startControlPoint1 = curveStart.controlPoint1;
         PointF startControlPoint2 = curveStart.controlPoint2;
         PointF startVertex = curveStart.vertex;
         PointF endControlPoint1 = curveEnd.controlPoint1;
         PointF endControlPoint2 = curveEnd.controlPoint2;
         PointF endVertex = curveEnd.vertex;
         ((CubicCurveData) shapeData.curves.get(i)).controlPoint1.set(
               MiscUtils.lerp(startControlPoint1.x, endControlPoint1.x, keyframeProgress),
               MiscUtils.lerp(startControlPoint1.y, endControlPoint1.y, keyframeProgress));
         ((CubicCurveData) shapeData.curves.get(i)).controlPoint2.set(
               MiscUtils.lerp(startControlPoint2.x, endControlPoint2.x, keyframeProgress),
               MiscUtils.lerp(startControlPoint2.y, endControlPoint2.y, keyframeProgress));
         ((CubicCurveData) shapeData.curves.get(i)).vertex.set(
               MiscUtils.lerp(startVertex.x, endVertex.x, keyframeProgress),
               MiscUtils.lerp(startVertex.y, endVertex.y, keyframeProgress));
      }
      Path path = this.operation;
      // Cleared first so that no contour from the previous call survives.
      path.reset();
      PointF initialPoint = shapeData.initialPoint;
      path.moveTo(initialPoint.x, initialPoint.y);
      // Tracks the previous vertex so each segment can be tested for being straight.
      PointF currentPoint = new PointF(initialPoint.x, initialPoint.y);
      for (int i = 0; i < shapeData.curves.size(); i++) {
         CubicCurveData curve = (CubicCurveData) shapeData.curves.get(i);
         PointF controlPoint1 = curve.controlPoint1;
         PointF controlPoint2 = curve.controlPoint2;
         PointF vertex = curve.vertex;
         // control points lying on the segment ends make a straight line
         if (controlPoint1.equals(currentPoint) && controlPoint2.equals(vertex)) {
            // For example, going from (0,0) with control points (0,0) and (5,5) to vertex (5,5)
            // draws a plain line.
            path.lineTo(vertex.x, vertex.y);
         } else {
            path.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, vertex.x, vertex.y);
         }
         currentPoint.set(vertex.x, vertex.y);
      }
      if (shapeData.closed) {
         // Closing joins the last vertex back to the interpolated initial point.
         path.close();
      }
      // Returns the shared Path field, not a copy.
      return this.operation;
   }
}

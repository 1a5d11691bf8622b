/*
 * Holds one path shape: its start point, the cubic curve segments that follow, and whether the
 * path closes back to the start.
 */
package com.tapsdk.tapad;

import android.graphics.PointF;

import com.airbnb.lottie.model.CubicCurveData;

import java.util.ArrayList;
import java.util.List;

public final class ShapeData {
    public final ArrayList<CubicCurveData> curves;
    public boolean closed;
    public PointF initialPoint;

    public ShapeData() {
        this.curves = new ArrayList<>();
    }

    /**
     * The curve list is copied into this shape's own list, though the curve objects and the point
     * stay shared with the caller.
     */
    public ShapeData(PointF initialPoint, boolean closed, List<CubicCurveData> curves) {
        this.curves = new ArrayList<>();
        this.initialPoint = initialPoint;
        this.closed = closed;
        this.curves.addAll(curves);
    }

    @Override
    public String toString() {
        return "ShapeData{" + "numCurves=" + curves.size() + "closed=" + closed + "}";
    }
}

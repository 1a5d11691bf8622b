package com.tapsdk.tapad;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class ShapeData {
    public final ArrayList<CurveData> curves;
    public boolean closed;
    public PointF startPoint;

    public ShapeData() {
        this.curves = new ArrayList<>();
    }

    public ShapeData(PointF startPoint, boolean closed, List<CurveData> curves) {
        this.curves = new ArrayList<>();
        this.startPoint = startPoint;
        this.closed = closed;
        // Copies the curves into a private list, so later changes to the passed list don't affect
        // this shape.
        this.curves.addAll(curves);
    }

    @Override
    public String toString() {
        // No separator is written between the two fields.
        return "ShapeData{" + "numCurves=" + curves.size() + "closed=" + closed + "}";
    }
}

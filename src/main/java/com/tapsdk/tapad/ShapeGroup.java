/*
 * Named list of child shape factories whose rendered content is a ContentGroup built from this
 * group.
 */
package com.tapsdk.tapad;

import java.util.Arrays;
import java.util.List;

/**
 * 形状组类 - 表示一组形状的容器
 * 包含多个子形状，支持嵌套渲染
 */
public final class ShapeGroup implements ShapeFactory {
    public final List<ShapeFactory> shapes;
    public final String name;

    public ShapeGroup(String name, List<ShapeFactory> shapes) {
        this.name = name;
        // The list is kept by reference, so later caller changes appear in getShapes and toString;
        // a null list would make toString throw.
        this.shapes = shapes;
    }

    @Override
    public ContentRenderer createContent(RenderContext animation, RenderOptions layerView) {
        return new ContentGroup(animation, layerView, this);
    }

    public List<ShapeFactory> getShapes() {
        return shapes;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ShapeGroup{" +
                "name='" + name + "' Shapes: " + Arrays.toString(shapes.toArray()) +
                '}';
    }
}

// Stand-in for the platform's directions a floating form opens in.
package kd.bos.form;

public enum FloatingDirection {
    Left, Right, Top, Bottom, BottomRight, BottomLeft, RightCenter
}

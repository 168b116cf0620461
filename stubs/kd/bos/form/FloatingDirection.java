// Stand-in for the platform's side a floating form opens on, next to its target control.
package kd.bos.form;

public enum FloatingDirection {
    Auto, LeftTop, LeftCenter, LeftBottom, RightTop, RightCenter, RightBottom, TopCenter, BottomCenter
}

// Stand-in for the platform's confirm box kinds (the icon it shows).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Wait
}

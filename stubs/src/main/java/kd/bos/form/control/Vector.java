// Stand-in for the host platform's vector (icon) control: a clickable control a plug-in can create.
package kd.bos.form.control;

public class Vector extends Control {
}

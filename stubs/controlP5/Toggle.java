// Stand-in for the ControlP5 library, which no registry here serves: a box that a click turns
// on or off, filled when on, with its caption below.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Toggle extends Controller {

    Toggle(ControlP5 controlP5, String name, float value, float x, float y, int w, int h) {
        super(controlP5, name, value, x, y, w, h);
    }

    public void setValue(boolean flag) {
        broadcast(flag ? 1 : 0);
    }

    void draw(PApplet applet) {
        applet.stroke(0, 45, 90);
        applet.fill(value != 0 ? applet.color(0, 170, 255) : applet.color(0, 45, 90));
        applet.rect(x, y, w, h);
        applet.fill(0);
        applet.text(caption.shown(), x, y + h + 14);
    }

    void mouseEvent(MouseEvent event) {
        if (event.getAction() == MouseEvent.CLICK && inside(event)) {
            setValue(value == 0);
        }
    }
}

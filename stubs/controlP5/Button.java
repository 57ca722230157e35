// Stand-in for the ControlP5 library, which no registry here serves: a box with its caption
// inside; a click calls the sketch's method with the button's value.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Button extends Controller {

    Button(ControlP5 controlP5, String name, float value, float x, float y, int w, int h) {
        super(controlP5, name, value, x, y, w, h);
    }

    void draw(PApplet applet) {
        applet.noStroke();
        applet.fill(0, 45, 90);
        applet.rect(x, y, w, h);
        applet.fill(255);
        applet.text(caption.shown(), x + 4, y + h - 5);
    }

    void mouseEvent(MouseEvent event) {
        if (event.getAction() == MouseEvent.CLICK && inside(event)) {
            broadcast(value);
        }
    }
}

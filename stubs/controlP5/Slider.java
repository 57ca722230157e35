// Stand-in for the ControlP5 library, which no registry here serves: a bar filled up to its
// value between min and max, set by a press or a drag, with the value written on it and the
// caption to its right.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Slider extends Controller {

    float min, max;
    boolean dragging;

    Slider(ControlP5 controlP5, String name, float min, float max, float value, float x, float y, int w, int h) {
        super(controlP5, name, value, x, y, w, h);
        this.min = min;
        this.max = max;
    }

    public void setValue(float theValue) {
        broadcast(PApplet.constrain(theValue, min, max));
    }

    void draw(PApplet applet) {
        applet.noStroke();
        applet.fill(0, 45, 90);
        applet.rect(x, y, w, h);
        applet.fill(0, 116, 217);
        applet.rect(x, y, w * (value - min) / (max - min), h);
        applet.fill(255);
        applet.text(PApplet.nf(value, 0, 2), x + 3, y + h - 5);
        applet.fill(0);
        applet.text(caption.shown(), x + w + 4, y + h - 5);
    }

    void mouseEvent(MouseEvent event) {
        if (event.getAction() == MouseEvent.PRESS) {
            dragging = inside(event);
        }
        else if (event.getAction() == MouseEvent.RELEASE) {
            dragging = false;
        }
        if (dragging && (event.getAction() == MouseEvent.PRESS || event.getAction() == MouseEvent.DRAG)) {
            setValue(min + (event.getX() - x) / w * (max - min));
        }
    }
}

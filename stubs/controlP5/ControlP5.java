// Stand-in for the ControlP5 library, which no registry here serves. It holds only what Halo
// calls: each controller is drawn after the sketch's draw(), takes the mouse, and calls the
// sketch's public method of its own name with its value.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {

    PApplet applet;
    PFont font;
    ArrayList<Controller> controllers = new ArrayList<Controller>();

    public ControlP5(PApplet applet) {
        this.applet = applet;
        applet.registerMethod("draw", this);
        applet.registerMethod("mouseEvent", this);
    }

    public void setControlFont(ControlFont font) {
        this.font = font.font;
    }

    public Toggle addToggle(String name, boolean value, float x, float y, int w, int h) {
        Toggle toggle = new Toggle(this, name, value ? 1 : 0, x, y, w, h);
        controllers.add(toggle);
        return toggle;
    }

    public Slider addSlider(String name, float min, float max, float value, int x, int y, int w, int h) {
        Slider slider = new Slider(this, name, min, max, value, x, y, w, h);
        controllers.add(slider);
        return slider;
    }

    public Button addButton(String name, float value, int x, int y, int w, int h) {
        Button button = new Button(this, name, value, x, y, w, h);
        controllers.add(button);
        return button;
    }

    public void draw() {
        applet.pushStyle();
        applet.colorMode(PApplet.RGB, 255);
        applet.strokeWeight(1);
        applet.textFont(font);
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).draw(applet);
        }
        applet.popStyle();
    }

    public void mouseEvent(MouseEvent event) {
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).mouseEvent(event);
        }
    }
}

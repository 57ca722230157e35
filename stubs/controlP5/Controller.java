// Stand-in for the ControlP5 library, which no registry here serves: what toggles, sliders and
// buttons share. A change of value calls the sketch's public method named like the controller,
// with the value converted to that method's parameter type.
package controlP5;

import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.event.MouseEvent;

public abstract class Controller {

    ControlP5 controlP5;
    String name;
    float value, x, y;
    int w, h;
    Label caption;

    Controller(ControlP5 controlP5, String name, float value, float x, float y, int w, int h) {
        this.controlP5 = controlP5;
        this.name = name;
        this.value = value;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        caption = new Label(name);
    }

    public Label captionLabel() {
        return caption;
    }

    public void setCaptionLabel(String text) {
        caption.text = text;
    }

    /**
     * Unlike ControlP5, which can also forward each change to a sketch's controlEvent method, this
     * stub calls only a public one-argument method named like the controller.
     */
    void broadcast(float theValue) {
        value = theValue;
        Object target = controlP5.applet;
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object argument = theValue;
                if (type == boolean.class) {
                    argument = theValue != 0;
                }
                else if (type == int.class) {
                    argument = (int) theValue;
                }
                try {
                    method.invoke(target, argument);
                }
                catch (Exception e) {
                    throw new RuntimeException("controlP5: " + name + "(" + argument + ") failed", e);
                }
                return;
            }
        }
    }

    boolean inside(MouseEvent event) {
        return event.getX() >= x && event.getX() <= x + w && event.getY() >= y && event.getY() <= y + h;
    }

    abstract void draw(PApplet applet);

    abstract void mouseEvent(MouseEvent event);
}

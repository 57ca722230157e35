// Stand-in for the ControlP5 library, which no registry here serves: the font the controllers
// write their captions and values in.
package controlP5;

import processing.core.PFont;

public class ControlFont {

    PFont font;

    public ControlFont(PFont font) {
        this.font = font;
    }
}

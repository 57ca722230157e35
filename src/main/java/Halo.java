/*
 * Computes and plots how much light a rotating hexagonal prism sends into each deviation angle
 * from 0 to pi, summed over 50 ray paths and one or three colours, with controlP5 widgets for the
 * inputs. While theta0 is below pi/6 − dtheta, draw() clears the arrays and, for each colour,
 * steps theta across 0..pi/6, giving each path a deflection angle, a geometric factor and a
 * Fresnel factor whose product Intensities() adds to one of 1000 angle bins. GetCat() and GetMax()
 * then group and scale the bins for the curves, markers and colour strip. Callbacks that change
 * the physics reset theta0 to 0 to force a new sweep.
 */
import controlP5.Button;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.Slider;
import controlP5.Toggle;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class Halo extends PApplet {


    ControlP5 controlP5;
    /**
     * PNG labels loaded once in setup: numbered images are placed under the x axis every 20
     * degrees, the others next to the marker lines drawn from the getAngles results.
     */
    PImage im_1,im_2, im_3, im_4, im_5, im_6, im_7, im_8, im_9, im_0, im_10, im_20, im_30, im_40, im_50, im_60, im_70, im_80, im_90, im_100, im_110, im_120, im_130, im_140, im_150, im_160, im_170, im_180, im_90PHmin, im_90PHmax, im375, imL1, imL1max, imL1min, imL2max, imL2min, imPHmax, imPHmin, imBS, im375min, im_P3d,im_P2d;
    /**
     * Canvas size in pixels; psiScale, the bottom strip and the control positions are all derived
     * from these two values.
     */
    public int CSizex = 1400, CSizey = 600;
    /**
     * Shared sweep state: n0 is the base refractive index, nc the index of the colour being
     * computed, ev the elevation and divergence the noise width (both radians), dtheta the
     * rotation step, dpsi the bin width and theta0 the sweep position, where 0 requests a new
     * sweep and a value of pi/6 − dtheta or more means the sweep is done.
     */
    public float cL, ca, ep, Exposure, rim, gim, bim, b, xRD, yRD, n0, dndcol, nc, dndl, R, PS, xRDn, yRDn, dtheta, theta,theta0, ev, dpsi, psiScale, MaxInt, MinInt, YOffset, YScale, XOffset, LineLength, divergence, yLinScale;
    /**
     * Unprimed angles are outside the prism, primed ones inside; the first digit is the entry face
     * (1, 3 or 4) and a second digit of 2 marks the face the ray leaves by.
     */
    float phiTIR, phi11, phi12, phi21, phi22, phi31, phi32, phi41, phi42, phi03, phiy3, phiz3, phi11p, phi12p, phi21p, phi22p, phi31p, phi32p, phi41p, phi42p, phi03p, phiy3p, phiz3p;
    /**
     * Deviation angles in radians for the marker lines, set in getAngles from the index of colour
     * 0.
     */
    public float thetaPHmin, thetaPHmax, theta90PHmax, thetaL1, thetaL1max, thetaL1min, thetaL2min, thetaL2max, theta375, theta1, thetaBS, theta375min;
    /**
     * n is the effective index used for all in-plane refraction, set from nc and ev at the start
     * of each colour.
     */
    float n, nRays, nRays1, nRays2, Nb, Nbs, bi, alphaV, Rm, Tm, cosi, cosr, dcol;
    /**
     * Scratch values rewritten at every theta step; r11 to r42 are the unpolarised Fresnel
     * reflectances at each face, 1 where the inside angle passes the critical angle.
     */
    float sqrt3,tan31p,tan11p,cos11,cos31,cos41,tan41p,cos11p,cos31p, f,x,y,xp,r11,r12,r31,r32,r41,r42, sinec, sinecp, evp;
    /**
     * k, j and i are fields shared as loop counters by several methods, so a method that uses one
     * of them must not be called from inside a loop over the same counter; thetai holds a bin
     * index.
     */
    int k, j, i, thetai, coli;
    /**
     * col is the colour being computed or drawn, 0 to colMax − 1; colMax starts at 0 and is set
     * only in Dispersion; SumLine is the category drawn with the thick curve.
     */
    public int col, colMax, SumLine;
    public boolean ToggleI = true, bover = false, locked = false,ToggleDispersion = true, DrawStop = false, ToggleLines = false, LogScale = true, ToggleCardBoard = false,TogglePath132 =false, CosToggle = false ;
    public PFont font;
    public PFont CP5font;
    /**
     * Raw intensity per colour, per path and per bin; bin b covers deviations near b·dpsi, so the
     * 1000 bins span 0 to pi.
     */
    public float[][][] Intensity = new float[3][50][1000];
    /**
     * Per-colour sums of the raw paths in 17 categories, built in GetCat; category 0 is the total
     * over all paths.
     */
    public float[][][] IntensityCat = new float[3][17][1000];
    /**
     * The 50-entry arrays hold one value per ray path and are rewritten every theta step; the
     * RoundTrip arrays are filled for indices 1 to 19; VerticesX/Y are scratch input for
     * PolygonArea and Areas holds the three region areas from pis.
     */
    public float[] DeflectionAngles = new float[50], GeometricFactors = new float[50], FresnelFactors = new float[50], RoundTripThetai = new float[20], RoundTripThetaWidthsi = new float[20], VerticesX = new float[5], VerticesY = new float[5], Areas = new float[3];
    float r132,r132A1,r132A2,r132A3;
    float phi132A1,phi132A1p,phi132A2,phi132A2p,phi132A3,phi132A3p;
    

    public void setup() {
    	
        // Processing expects size() as the first drawing call in setup, before anything is
        // painted.
        size(CSizex, CSizey);
        // The colour range is still the default 0..255 here, so these values paint almost black;
        // draw switches to a 0..1 range and repaints the whole canvas every frame.
        background(0.10f, 0.10f, 0.10f, 1.0f);
        smooth();
        // With 20001 steps across pi/6, dtheta is about 2.618e-5 rad.
        Nbs = 20001;
        theta0 = 0;
        dtheta = 0.5235988f / Nbs;
        //initialise class variables in setup
        n0 = 1.31f;
        // One three-hundredth per colour step, so colours 0, 1 and 2 get n0, n0 + 0.0033 and n0 +
        // 0.0067, for example 1.31, 1.3133 and 1.3167.
        dndcol = 0.0033333333f;
        // 0.6981317 rad is 40 degrees; the elevation slider is set from this value further down.
        ev = 0.698131700f;
        ca = 1f;
        divergence =0;
        // pi/1000, so a bin is 0.18 degrees wide and bins 0 to 999 cover 0 up to pi.
        dpsi = 0.0031415927f;
        YOffset = 40;
        YScale = 50;
        XOffset = 5;
        // Pixels per radian of deviation: (1400 − 10)/pi ≈ 442.45, so deviation pi lands at x = 5
        // + 1390 = 1395.
        psiScale = (CSizex - 2 * XOffset) / PI;
        // Length in pixels of the marker lines at the top; the Lines toggle switches it between 15
        // and CSizey − 20.
        LineLength = 15;
        yLinScale = 1;

        // colMax is still 0 here, so only the 50-entry per-path arrays are cleared; the intensity
        // arrays are cleared by draw once a sweep starts.
        SetIntZero();
        
        im_1 = loadImage("theta1.png");
        im_2 = loadImage("theta2.png");
        im_3 = loadImage("theta3.png");
        im_4 = loadImage("theta4.png");
        im_5 = loadImage("theta5.png");
        im_6 = loadImage("theta6.png");
        im_7 = loadImage("theta7.png");
        im_8 = loadImage("theta8.png");
        im_9 = loadImage("theta9.png");
        im_0 = loadImage("0.png");
        im_10 = loadImage("10.png");
        im_20 = loadImage("20.png");
        im_30 = loadImage("30.png");
        im_40 = loadImage("40.png");
        im_50 = loadImage("50.png");
        im_60 = loadImage("60.png");
        im_70 = loadImage("70.png");
        im_80 = loadImage("80.png");
        im_90 = loadImage("90.png");
        im_100 = loadImage("100.png");
        im_110 = loadImage("110.png");
        im_120 = loadImage("120.png");
        im_130 = loadImage("130.png");
        im_140 = loadImage("140.png");
        im_150 = loadImage("150.png");
        im_160 = loadImage("160.png");
        im_170 = loadImage("170.png");
        im_180 = loadImage("180.png");
        im_90PHmin = loadImage("theta90min.png");
        im_90PHmax = loadImage("theta90max.png");
        im375 = loadImage("theta375.png");
        imL1 = loadImage("thetaL1.png");
        imL1max = loadImage("thetaL1max.png");
        imL1min = loadImage("thetaL1min.png");
        imL2max = loadImage("thetaL2max.png");
        imL2min = loadImage("thetaL2min.png");
        imPHmax = loadImage("thetaPHmax.png");
        imPHmin = loadImage("thetaPHmin.png");
        imBS = loadImage("thetaBS.png");
        im375min = loadImage("theta375min.png");
        im_P2d = loadImage("Prism2d.png");
        im_P3d = loadImage("Prism3d.png");
       
        // controlP5 calls the method of this sketch whose name matches a controller, so each name
        // given below must match one of the callback methods further down.
        controlP5 = new ControlP5(this);


        //Create a font for the text fields (labels) of the controlP5 library.
        this.font = createFont("Arial", 12);       
        textFont(this.font); // use the specified font
        controlP5.setControlFont(new ControlFont(this.font));
        
                
        // The four toggles sit in one row at y 185, 40 pixels apart, inside the grey panel drawn
        // in draw.
        Toggle toggleDT = controlP5.addToggle("Dispersion", ToggleDispersion, CSizex-200, 185.0f, 20, 20);
        toggleDT.setValue(true);
        // controlP5 upper-cases captions by default; this keeps the lower-case text set on the
        // next line.
        toggleDT.captionLabel().toUpperCase(false);
        toggleDT.setCaptionLabel("disp.");  
                
        Toggle toggle  = controlP5.addToggle("Lines", ToggleLines, CSizex-160, 185.0f, 20, 20);
        toggle.setValue(false);
        toggle.captionLabel().toUpperCase(false);
        toggle.setCaptionLabel("lines"); 
        
        Toggle toggleLog  = controlP5.addToggle("Log", LogScale, CSizex-120, 185.0f, 20, 20);
        toggleLog.setValue(true);
        toggleLog.captionLabel().toUpperCase(false);
        toggleLog.setCaptionLabel("log"); 
            
        Toggle toggleCB  = controlP5.addToggle("Obstruction", ToggleCardBoard, CSizex-80, 185.0f, 20, 20);
        toggleCB.setValue(false);
        toggleCB.captionLabel().toUpperCase(false);
        toggleCB.setCaptionLabel("obstruction");                       
            
        // Number of theta steps across pi/6, from 100 to 100000; Nimpactparam turns the value into
        // dtheta.
        Slider sliderNi = controlP5.addSlider("Nimpactparam", 100.0f, 100000f, 20000f, CSizex-200, 60, 100, 20);
        sliderNi.captionLabel().toUpperCase(false);
        sliderNi.setCaptionLabel("# of angles");
        sliderNi.setValue(Nbs);
        
        Slider slidern = controlP5.addSlider("refrindex", 1.0f, 1.8f, 1.31f, CSizex-200, 85, 100, 20);
        slidern.captionLabel().toUpperCase(false);
        slidern.setCaptionLabel("refractve index");        
        
        // The slider works in degrees and elevation() converts to radians; it is set to 40 to
        // match ev.
        Slider sliderev = controlP5.addSlider("elevation", 0.0f, 90f, 0f, CSizex-200, 110, 100, 20);
        sliderev.captionLabel().toUpperCase(false);
        sliderev.setCaptionLabel("elevation");
        sliderev.setValue(ev*180 / PI);
        
        // Divergence in degrees, used by sourcewidth as the width of the normal noise on every
        // deflection angle.
        Slider slideraxial = controlP5.addSlider("sourcewidth", 0.0f, 10.0f, 0.0f, CSizex-200, 135, 100, 20);
        slideraxial.captionLabel().toUpperCase(false);
        slideraxial.setCaptionLabel("divergence");
        
        // Only changes the vertical scale of the curves in axisScale; no recompute.
        Slider slideryLinScale = controlP5.addSlider("linscale", 1f, 100f, 1, CSizex-200, 160, 100, 20);
        slideryLinScale.captionLabel().toUpperCase(false);
        slideryLinScale.setCaptionLabel("int. scale");        
                
        // Brightness of the colour strip along the bottom, read in DrawImage; set to 30 at start.
        Slider sliderExposure = controlP5.addSlider("exposurescale", 1.0f, 50f, 30f, 10, CSizey-20, 30, 20);
        sliderExposure.captionLabel().toUpperCase(false);
        sliderExposure.setCaptionLabel(" exposure");        
        sliderExposure.setValue(30);
        
        // The c:a ratio; ca() stores twice the value in cL, which scales the side-face factors and
        // shifts the polygon corners in pis.
        Slider sliderca = controlP5.addSlider("ca", 0.0001f, 5f, 1f, 25, 20, 50, 20);
        sliderca.captionLabel().toUpperCase(false);
        sliderca.setCaptionLabel("c:a");
        sliderca.setValue(ca);
        
        Toggle togglePath132  = controlP5.addToggle("path132", TogglePath132, 25, 45, 20, 20);
        togglePath132.setValue(false);
        togglePath132.captionLabel().toUpperCase(false);
        togglePath132.setCaptionLabel("1-3-2");
        
        // Clicking the button calls Export, which writes the latest category sums to a text file.
        Button button = controlP5.addButton("Export",1.0f,20,90,70,20);
        button.captionLabel().toUpperCase(false);
        button.setCaptionLabel("export data");        
                
    }
    

    
    /**
     * Writes 1000 comma-separated lines, one per bin, each with the 17 category values of colour 0
     * followed by the bin angle in radians and degrees; bin 500, for example, ends with 1.5707964
     * and 90.0. The file in the sketch folder is overwritten, and the values come from the last
     * finished sweep.
     */
    public void Export(int theValue) { //Exporting a text file of the intensities. click the button to export
        try {
            println("Attempting To Save Array Contents To File..."); //debugging
            final BufferedWriter out = new BufferedWriter(new FileWriter(sketchPath+"/PHC_intensity.txt", false)); 
            int bin = 0;
            while ( bin < 1000 ) {
                k = 0;
                while ( k < 17 ) {
                      out.write(str(IntensityCat[0][k][bin]));
                      out.write(",");
                      k++; 
                  }
                out.write(str(bin*dpsi));
                out.write(",");
                out.write(str(bin*dpsi*180f/PI));
                out.newLine(); 
                bin++;  
           }            
           out.flush(); 
           out.close(); 
           println("Saved Array To File Successfully..."); //debugging
        } catch (IOException e){
            println("Couldnt Save Array To File... "); //debugging
            e.printStackTrace(); 
        }
    }   
     
    
    /**
     * The slider value is doubled into cL; resetting theta0 makes the next frame rerun the whole
     * sweep with the new value.
     */
    public void ca(float theValue) { 
         cL = 2*theValue;
         theta0 = 0.0f;
	}
    
    /**
     * Base refractive index for colour 0; the other colours add dndcol per step in
     * refractiveindex.
     */
    public void refrindex(float theValue) { 
         n0 = theValue;
         theta0 = 0.0f;
	}

    /**
     * No theta0 reset: the curves are redrawn from the stored arrays every frame, so a scale
     * change shows at once without a new sweep.
     */
    public void linscale(float theValue) {  
         yLinScale = theValue;  
	}
    
    public void exposurescale(float theValue) {  
         Exposure = theValue;  
	}
    
    /**
     * Degrees to radians, e.g. 40 becomes 0.698; the new elevation changes the effective index, so
     * the sweep restarts.
     */
    public void elevation(float theValue) { 
         ev = theValue*PI/180.0f;
         theta0 = 0.0f;
	}
    
    /**
     * Degrees to radians; used as the standard deviation of the normal noise added to each
     * deflection angle.
     */
    public void sourcewidth(float theValue) { 
         divergence = theValue*PI/180.0f;
         theta0 = 0.0f;
	}
    
    /**
     * dtheta is pi/6 divided by the number of steps, e.g. 1000 steps give about 5.236e-4 rad; more
     * steps give smoother curves and a longer sweep.
     */
    public void Nimpactparam(int theValue) {
        dtheta = 0.5235988f/theValue;
        theta0 = 0.0f;
    }
    
    /**
     * With dispersion three colours are swept, each with its own index; without it only colour 0,
     * and SetIntZero and the drawing code read colMax or this flag to match.
     */
    public void Dispersion(boolean theFlag) {  
        ToggleDispersion = theFlag;
        if (ToggleDispersion) { //3 iterations if dispersion is toggled on
            colMax = 3;
        }
        else {
            colMax = 1;
        }
        theta0 = 0.0f;
	}
    
    /**
     * Switches axisScale and YOffsetV between log and linear plots; drawing only.
     */
    public void Log(boolean theFlag) {  
        LogScale = theFlag;
	}    
    
    
    /**
     * Turning the 1-3-2 paths on or off changes which factors are computed, so the sweep restarts.
     */
    public void path132(boolean theFlag) {  
        TogglePath132 = theFlag;
        theta0 = 0.0f;
	} 
       
    
    
    /**
     * Drawing only: selects category 12 instead of 0 for the thick curve and the colour strip and
     * hides the single-path curves.
     */
    public void Obstruction(boolean theFlag) {  
        ToggleCardBoard = theFlag;        
	} 

    /**
     * Full-height marker lines when on, short 15-pixel ticks at the top when off.
     */
    public void Lines(boolean theFlag) {  
        ToggleLines = theFlag;   
        if (ToggleLines) {
            LineLength = CSizey - 20;
        }
        else {
            LineLength = 15;
        }
	} 
       
    
    /**
     * Runs every frame: recomputes everything while a sweep is pending, then always redraws
     * panels, curves, axes, markers, annotations and the colour strip from the stored arrays. The
     * whole sweep for all colours runs inside one frame, so the window does not update until it
     * ends.
     */
    public void draw() { 
        colorMode(RGB, 1.0f, 1.0f, 1.0f, 1.0f);
        ellipseMode(CENTER);
        rectMode(CORNER);
        // Colour values are now on a 0..1 scale, and the full repaint here is what lets a toggle
        // change the plot without recomputing.
        background(1.0f, 1.0f, 1.0f, 1.0f);
        frame.setTitle("Parhelic Circle Intensity Distribution");
        
        if (TogglePath132) {
            image(im_P3d, 20, 120);
        }
        image(im_P2d, CSizex-330, 55);
        noStroke();
        fill(0.5f, 0.5f, 0.5f, 0.5f);
        rect(CSizex-205, 55, 200, 170);
        rect(20, 15, 80, 70);
        
        // theta0 stays at pi/6 or above after a finished sweep, so later frames skip the
        // computation; a callback that sets theta0 to 0 brings this branch back to clearing and
        // recomputing.
        if (theta0 > 0.5235988f-dtheta) {//when finished, don't erase the frame graphs
            DrawStop = true;
        }
        else {
            DrawStop = false;
            SetIntZero();
        }        
                
        if (DrawStop==false) {
           col = 0;
            // Each colour gets its own index through refractiveindex(), which reads col.
            while ( col < colMax ) { //iterate for each colour- or just once
               nc = refractiveindex();
               // Effective in-plane index for a ray at elevation ev, equal to sqrt(nc² −
               // sin²ev)/cos ev; with nc 1.31 and ev 40 degrees this gives sqrt(1.7161 −
               // 0.4132)/0.7660 ≈ 1.490.
               n = nc*sqrt(1-pow(sin(ev),2)/pow(nc,2))/sqrt(1-pow(sin(ev),2));
               // Critical angle for the effective index: for n 1.49 it is asin(0.671) ≈ 0.736 rad
               // (42.2 degrees).
               phiTIR = asin(1f/n);
               // Marker angles follow colour 0 only, so they do not move between colours.
               if ( col==0 ) {
                    getAngles(n);
               }               
               // Restarted for each colour; after the last colour it is left at pi/6 or above,
               // which stops the next frame from recomputing.
               theta0 = 0.0f;                                           
               while ( theta0 < 0.5235988f ) {                  
                    theta = theta0;
                    // THIRD_PI is pi/3 (60°). Further down, phi12p = pi/3 − phi11p relates the
                    // inner angles at two faces meeting at 60°.
                    phi11 = THIRD_PI - theta;
                    // Incidence on face 3 equals theta and on faces 1 and 4 it is pi/3 ∓ theta, so
                    // at theta 0.2 the three entry angles are 0.2, 0.847 and 1.247 rad.
                    phi31 = theta;
                    phi41 = THIRD_PI + theta;
                
                    //Note that in this calculation we design a ray parameter phi which ensures optimal algebraic clarity.
                    //Here the definition of phi is not the the same as the conventional deviation angle psi and a correction will be needed at the end
                    
                    //deviations
                    //psi1
                    phi11p = asin(sin(phi11)/n); 
                    //psi3
                    phi31p = asin(sin(phi31)/n); 
                    //psi4    
                    phi41p = asin(sin(phi41)/n);  
   
                    // Each primed angle above comes from Snell's law, and the inside angle at the
                    // next face is pi/3 minus it. Example, theta 0 and n 1.49: phi11 is pi/3,
                    // phi11p = asin(0.866/1.49) ≈ 0.620, phi12p ≈ 0.427.
                    phi12p = THIRD_PI - phi11p;
                    phi32p = THIRD_PI - phi31p;
                    phi42p = THIRD_PI - phi41p;
                    
                    // Refraction back out; continuing the example, phi12 = asin(1.49·0.414) ≈
                    // 0.664. Past the critical angle the asin argument exceeds 1 and the result is
                    // NaN; the matching r is then set to 1 below, and every Fresnel product of a
                    // path using that angle carries a (1 − r) term, so such rays add zero.
                    phi12 = asin(n*sin(phi12p));
                    phi32 = asin(n*sin(phi32p));
                    phi42 = asin(n*sin(phi42p)); 
                    
                    // One deviation per ray path; the index is shared with GeometricFactors,
                    // FresnelFactors and Intensity. The constants are multiples of pi/3 (5.235988
                    // is 5pi/3, 12.5663706 is 4pi), and values below 0 or at pi and above are
                    // folded back by DeflectionAngleReflection.
                    DeflectionAngles[0] = 0;
                    // Continuing the theta 0 example, path 1 deviates by 0.664 rad (38.1 degrees),
                    // which rounds to bin 211.
                    DeflectionAngles[1] = phi12 - theta; 
                    DeflectionAngles[2] = THIRD_PI + 2*theta; 
                    DeflectionAngles[3] = phi32 + theta - THIRD_PI;
                    DeflectionAngles[4] = phi42 + theta;
                    DeflectionAngles[5] = THIRD_PI + 2*theta; 
                    DeflectionAngles[6] = THIRD_PI - 2*theta; 
                    DeflectionAngles[7] = PI - 2*theta;  
                    DeflectionAngles[8] = PI - 2*theta; 
                    DeflectionAngles[9] = theta + PI - phi42; 
                    DeflectionAngles[10] = theta - 2.0943951f - phi32; 
                    DeflectionAngles[11] = PI + 2*theta; 
                    DeflectionAngles[12] = THIRD_PI - 2*theta; 
                    DeflectionAngles[13] = PI + 2*theta;                                       
                    DeflectionAngles[14] = 5.235988f - 2*theta;                           
                    DeflectionAngles[15] = 2*theta - PI;                            
                    DeflectionAngles[16] = 7.33038285f + 2*theta - TWO_PI;                            
                    DeflectionAngles[17] = 5.235988f + 2*theta;                    
                    DeflectionAngles[18] = THIRD_PI + 2*theta;                    
                    DeflectionAngles[19] = PI - theta - phi12; 
                    DeflectionAngles[20] = 4.18879020f - theta + phi12; 
                    DeflectionAngles[21] = 4.18879020f + theta + phi42;
                    DeflectionAngles[22] = PI + theta + phi32;
                    DeflectionAngles[23] = 9.42477796f + 2*theta - TWO_PI;
                    DeflectionAngles[24] = 11.5191730f + 2*theta - TWO_PI;
                    DeflectionAngles[25] = 13.6135681f + 2*theta - 12.5663706f;
                    DeflectionAngles[26] = 2.09439510f  + theta + phi42;
                    DeflectionAngles[27] = 2.09439510f  - theta + phi12;
                    DeflectionAngles[28] = -THIRD_PI - theta - phi12;
                    DeflectionAngles[29] = 15.7079633f + 2*theta - 12.5663706f;
                    DeflectionAngles[30] = 17.8023584f + 2*theta - 12.5663706f;
                    DeflectionAngles[31] = 19.8967535f + 2*theta - 18.8495559f;
                    DeflectionAngles[32] = 21.9911486f + 2*theta - 18.8495559f;
                    DeflectionAngles[33] = 24.0855436f + 2*theta - 18.8495559f;
                    DeflectionAngles[34] = 26.1799387f + 2*theta - 25.1327412f;
                    // These paths are spread uniformly over [2pi/3, 2pi/3 + 0.005), which rounds
                    // to bins 667 and 668.
                    DeflectionAngles[35] = 2.09439510f + random(0.005f);
                    DeflectionAngles[36] = 2.09439510f + random(0.005f);
                    DeflectionAngles[37] = 2.09439510f + random(0.005f);
                    DeflectionAngles[38] = 5.235988f - 2*theta;
                    DeflectionAngles[39] = 5.235988f + 2*theta;
                    DeflectionAngles[40] = 2.09439510f - theta + phi12;
                    DeflectionAngles[41] = 2.09439510f + theta + phi42;
                    DeflectionAngles[42] = THIRD_PI + theta + phi32;
                    DeflectionAngles[43] = 2.09439510f + random(0.005f);
                    DeflectionAngles[44] = 2.09439510f + random(0.005f);
                    DeflectionAngles[45] = 2.09439510f + random(0.005f);
                    DeflectionAngles[46] = 2.09439510f + random(0.005f);
                    DeflectionAngles[47] = THIRD_PI + 2*theta;
                    DeflectionAngles[48] = PI - 2*theta;
                    DeflectionAngles[49] = THIRD_PI - 2*theta;
                                     
                    // Noise and folding have to be applied before Intensities turns the angles
                    // into bins.
                    DeflectionAngleReflection();

                    //Geometric factors.
        	        //This is also optimised to use the same angle as the Fresnel factors. This depends on normal incidence on vertical hexagonal planes of symmetry.
                    sqrt3 = sqrt(3);
                    tan31p = tan(phi31p);
                    tan11p = tan(phi11p);
                    tan41p = tan(phi41p);
                    cos11 = cos(phi11);
                    cos31 = cos(phi31);
                    cos41 = cos(phi41);
                    cos11p = cos(phi11p);
                    cos31p = cos(phi31p);
                    
                    // Paths 0 and 3 split face 3 between them: at theta 0.2 with n 1.49,
                    // sqrt3·tan31p ≈ 0.233, so GeometricFactors[0] = 0.767·0.980/2 ≈ 0.376 and
                    // GeometricFactors[3] below ≈ 0.114, together cos31/2 ≈ 0.490.
                    f = (  1 - sqrt3*tan31p  )*cos31/2;
                    GeometricFactors[0] = max(0,f);
                    
                    // At theta 0 with n 1.49, sqrt3·tan11p ≈ 1.238, so x ≈ 0.119, y clamps to 0
                    // and f ≈ 0.881, giving GeometricFactors[1] ≈ 0.881·0.5/2 ≈ 0.220; path 12
                    // takes the other 0.119, about 0.030.
                    x = (-1 + sqrt3*tan11p  )/2;
                    x = max(0,x);
                    
                    y = 1 - sqrt3*tan11p;
                    y = max(0,y);
                    f = (1 - x - y);
                    f = min(1,f);
                    
                    GeometricFactors[1] = f*cos11/2;
                    
                    // The whole projected width of face 1 counts for this path, and its Fresnel
                    // factor is the single reflection r11.
                    GeometricFactors[2] = (cos11)/2;
                    
                    f = sqrt3*tan31p*cos31/2;
                    GeometricFactors[3] = max(0,f);
                    
                    x = (-1 + sqrt3*tan41p )/2;
                    x = max(0,x);
                    f = (1 - x );
                    f = f*cos41/2;
                    GeometricFactors[4] = max(0,f);
                    
                    x = (-1 + sqrt3*tan41p  )/2;
                    x = max(0,x);
                    f = x*cos41/2;
                    GeometricFactors[5] = max(0,f);
                    
                    GeometricFactors[6] = (cos41)/2;                                                            
                    
                    // The factors from here on repeat one pattern: x and y are boundaries across
                    // the face as fractions of its width, clamped into [0, 1], and the lit
                    // fraction is their difference; max(0, ·) keeps it at zero once the boundaries
                    // cross.
                    x = (3*(-1 + sqrt3*tan11p)/2);
                                        x = max( x, 0);
                    x = min( x, 1 );
  
                    y = (-1 + 3*sqrt3*tan11p)/2; 
                    y = max(0,y);
                    y = min( y, 1 );
                    
                    f = (y - x );  
                    f = f*cos11/2;    
                    GeometricFactors[7] = max(0,f);
                    
                    GeometricFactors[8] = (cos31)/2;

                    x = (-1 + sqrt3*tan41p)/2;
             					x = max(0,x);
            						           
                    y = (5 - 3*sqrt3*tan41p)/2;
                    y = max(0,y);


                    f = (1 - x - y);
                    f = min(1,f);
                    f = f*cos41/2;
                    
                    GeometricFactors[9] = max(0,f);
                    
                    x = (1 - sqrt3*tan31p);
                    x = max(0,x);
                    
                    GeometricFactors[10] = x*cos31/2;
                    
                    x = (3*(-1 + sqrt3*tan41p)/2);
                    x = max( 0, x);
                    x = min( x, 1 );
                    y = (-1 + 3*sqrt3*tan41p)/2;
                    y = max(0,y);
                    y = min( y, 1 );
                    
                    f = (y - x );  
                    f = f*cos41/2;
                    GeometricFactors[11] = max(0,f);
                    
                    x = (sqrt3*tan11p - 1 )/2;
                    f = x*cos11/2;
                    GeometricFactors[12] = max(0,f); 
                    
                    // At theta 0.2, sqrt3·tan31p ≈ 0.233: x is clamped from −0.15 to 0, y is
                    // 0.0825 and stays under xp 0.233 and 1, so GeometricFactors[13] ≈
                    // 0.0825·0.980/2 ≈ 0.040.
                    x = (-1 + 3*sqrt3*tan31p)/2;
                    x = max(0,x);
                                        
                    y = (-1 + 5*sqrt3*tan31p)/2;
                    y = max(0,y);

                    xp = ( sqrt3*tan31p );
                    y = min( y, xp );
                    
                    y = min( y, 1 );
                    f = (y - x );
                    f = max(0,f);
                    GeometricFactors[13] = f*cos31/2;
                    
                    x = (-1 + 3*sqrt3*tan11p)/2;
                    x = max(0,x);
                    y = (-1 + 5*sqrt3*tan11p)/2;
                    y = max(0,y);

                    xp = ( sqrt3*tan11p );
                    y = min( y, xp );
                    
                    y = min( y, 1 );
                    f = (y - x );
                    f = max(0,f);
                    GeometricFactors[14] = f*cos11/2;
                    
                    f = (1-2*sqrt3*tan31p)*cos31/2;
                    GeometricFactors[15] = max(0,f);                    
                    
                    // Same example value 0.233: x stays 0.233, y is 0.316 and f clamps to 0, so
                    // path 16 gets nothing at theta 0.2, while path 17 below gets 0.233 − 0.083 =
                    // 0.151 of the face, about 0.074.
                    x = sqrt3*tan31p;
                    xp = (-1 + 9*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    
                    y = (-1 + 7*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);                    
                    GeometricFactors[16] = f*cos31/2; 
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 7*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 5*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(f,0); 
                    GeometricFactors[17] = f*cos31/2;
                                        
                    x = (3*(-1 + sqrt3*tan31p)/2);
                                        x = max( 0, x);
                    x = min( x, 1 );
                    y = (-1 + 3*sqrt3*tan31p)/2;
                    y = max(0,y);
                    y = min( y, 1 );
                    
                    f = (y - x ); 
                    f = f*cos31/2;                     
                    GeometricFactors[18] = max(0,f);
                     
                    x = (-1 + sqrt3*tan11p)/2;
                                        x = max( 0, x);
                    x = min( x, 1 );
                    
                    y = (5 - 3*sqrt3*tan11p)/2;
                    y = max(0,y);
                    y = min( y, 1 );
                    
                    f = (1 - x - y);                    
                    GeometricFactors[19] = f*cos11/2;
                    
                    x = (2*(-1 + sqrt3*tan11p));
                                        x = max( 0, x);
                    y = (-3*(-1 + sqrt3*tan11p)/2);
                    y = max(0,y);
                    f = (1 - x - y); 
                    f = f*cos11/2;
                    GeometricFactors[20] = max(0,f);                  
                    
                    x = (2*(-1 + sqrt3*tan41p));
                                        x = max( 0, x);
                    y = (-3*(-1 + sqrt3*tan41p)/2);
                    y = max(0,y);                    
                    f = (1 - x - y);
                    f = f*cos41/2;
                    GeometricFactors[21] = max(0,f);
                                        
                    x = (2*(-1 + sqrt3*tan31p));
                                        x = max( 0, x);
                    y = (-3*(-1 + sqrt3*tan31p)/2);
                    y = max(0,y);
                    f = (1 - x - y); 
                    f = f*cos31/2;
                    GeometricFactors[22] = max(0,f);

                    // Paths 23 to 25 and 29 to 34 use the same window with odd multipliers two
                    // higher each time (9/11, 11/13, …), each a further band of face 3.
                    x = sqrt3*tan31p;
                    xp = (-1 + 11*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 9*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);                    
                    GeometricFactors[23] = f*cos31/2;

                    x = sqrt3*tan31p;
                    xp = (-1 + 13*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 11*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[24] = f*cos31/2;
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 15*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 13*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[25] = f*cos31/2;
                     
                    xp = (-1 + sqrt3*tan41p)/2;
                    xp = max( 0, xp);
                    xp = min( xp, 1 );                              
                    x = -2 + sqrt3*tan41p;
                    x = max(0,x);
                    x = min( x, 1 );
                    f = ( xp - x);
                    f = f*cos41/2;
                    GeometricFactors[26] = max(0,f);
                    
                    xp = (-1 + sqrt3*tan11p)/2;
                    xp = max( 0, xp);
                    xp = min( xp, 1 );

                    x = -2 + sqrt3*tan11p;
                    x = max(0,x);
                    x = min( x, 1 );
                    f = ( xp - x);
                    f = f*cos11/2;
                    GeometricFactors[27] = max(0,f);
               
                    x = 1 - sqrt3*tan11p;
                    x = max(0,x);
                    f = x*cos11/2;
                    GeometricFactors[28] = max(0,f);
                                       
                    x = sqrt3*tan31p;
                    xp = (-1 + 17*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 15*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[29] = f*cos31/2;
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 19*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 17*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[30] = f*cos31/2;
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 21*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 19*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[31] = f*cos31/2;
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 23*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 21*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f); 
                    GeometricFactors[32] = f*cos31/2;
                    
                    x = sqrt3*tan31p;
                    xp = (-1 + 25*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 23*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[33] = f*cos31/2;

                    x = sqrt3*tan31p;
                    xp = (-1 + 27*sqrt3*tan31p)/2;
                    x = min( x, xp );
                    x = max(0,x);
                    y = (-1 + 25*sqrt3*tan31p)/2;
                    y = max(0,y);
                    f = (x-y);
                    f = max(0,f);
                    GeometricFactors[34] = f*cos31/2;

                    x = (3*(1 - sqrt3*tan11p)/2);
                                        x = min(1,x);
                                        x = max(0,x);

                    y = (5*(1 - sqrt3*tan11p)/2);
                                        y = min(1,y);
                                        y = max(0,y);
                    f = (y-x);
                    f = max(0,f);                                                            
                    GeometricFactors[35] = f*cos11/2;

                    x = (3*(1 - sqrt3*tan31p)/2);
                                        x = min(1,x);
                                        x = max(0,x);

                    y = (5*(1 - sqrt3*tan31p)/2);
                                        y = min(1,y);
                                        y = max(0,y);
                    f = (y-x);
                    f = max(0,f);                                                            
                    GeometricFactors[36] = f*cos31/2;

                    x = (3*(1 - sqrt3*tan41p)/2);
                                        x = min(1,x);
                                        x = max(0,x);

                    y = (5*(1 - sqrt3*tan41p)/2);
                                        y = min(1,y);
                                        y = max(0,y);
                    f = (y-x);
                    f = max(0,f);                                                            
                    GeometricFactors[37] = f*cos41/2;
                    
                    // These paths reuse the lit fraction of paths 27 and 26; the copies are made
                    // before Include132, so they get scaled along with the rest.
                    GeometricFactors[38] = GeometricFactors[27];
                    GeometricFactors[39] = GeometricFactors[26];
                    
                    x = (1 - sqrt3*tan11p);
                                        x = max(0,x);
                    xp = (1 - 2*sqrt3*tan11p);
                                        xp = max(0,xp);
                    x = max(x,xp);
                    x = min(1,x);

                    y = (3*(1 - sqrt3*tan11p)/2);
                                        y = max(0,y);
                                        y = min(1,y);
                    f = (y-x); 
                    f = max(0,f);
                    f = min(1,f);
                    GeometricFactors[40] = f*cos11/2;
                   
                    x = (1 - sqrt3*tan41p);
                                        x = max(0,x);
                    xp = (1 - 2*sqrt3*tan41p);
                                        xp = max(0,xp);    
                    x = max(x,xp);
                                        x = min(1,x);
                    y = (3*(1 - sqrt3*tan41p)/2);
                                        y = max(0,y);
                                        y = min(1,y);
                    f = (y-x); 
                    f = max(0,f); 
                    f = min(1,f);
                    GeometricFactors[41] = f*cos41/2;

                    x = (1 - sqrt3*tan31p);
                                        x = max(0,x);
                    xp = (1 - 2*sqrt3*tan31p);
                                        xp = max(0,xp);    
                    x = max(x,xp);
                                        x = min(1,x);

                    y = (3*(1 - sqrt3*tan31p)/2);
                                        y = max(0,y);
                                        y = min(1,y);
                    f = (y-x); 
                    f = max(0,f);
                    f = min(1,f);
                    GeometricFactors[42] = f*cos31/2;

                                        x = (1 - sqrt3*tan11p);
                                        x = max(0,x);
                    y = (3 - 5*sqrt3*tan11p)/2;
                                        y = max(0,y);
                    f = (x-y);                    
                    f = max(0,f);
                    f = min(1,f);
                    GeometricFactors[43] = f*cos11/2;

                                        x = (1 - sqrt3*tan31p);
                                        x = max(0,x);
                    y = (3 - 5*sqrt3*tan31p)/2;
                                        y = max(0,y);
                    f = (x-y);                    
                                        f = max(0,f);
                                        f = min(1,f);
                    GeometricFactors[44] = f*cos31/2;

                    // Likewise paths 45 and 46 copy paths 17 and 16.
                    GeometricFactors[45] = GeometricFactors[17];
                    GeometricFactors[46] = GeometricFactors[16];                                        

                    //Fresnel factors, with the incidence angles corrected for the elevation
                     if (ToggleI) {
                          // These lines overwrite phi11, phi31, phi41 and their primed values with
                          // the true angles to the face normal once elevation is included:
                          // cos(true) = cos(phi)·cos(ev) outside and cos(phi')·cos(evp) inside.
                          // The geometric factors above must keep the uncorrected values, so this
                          // block has to stay after them. The Fresnel terms below read the
                          // corrected ones, the 1-3-2 block the cached cosines. Example: phi31 = 0
                          // at theta 0 with ev 40° becomes 40°.
                          sinec = sin(1.5707963f-ev); 
                                          // Example: ev 40 degrees and nc 1.31 give sin 0.643/1.31
                                          // = 0.491, so evp ≈ 0.513 rad (29.4 degrees).
                                          evp = asin(sin(ev)/nc); //incoming ev refracted
                                          sinecp = sin(1.5707963f-evp); 
                          phi11p = acos( cos(phi11p)*sinecp);
                          phi11 = acos( cos(phi11)*sinec);
          
                          phi31p = acos( cos(phi31p)*sinecp);
                          phi31 = acos( cos(phi31)*sinec);
                     
                          phi41p = acos( cos(phi41p)*sinecp);
                          phi41 = acos( cos(phi41)*sinec);               
                     }

                    // Unpolarised Fresnel reflectance, the mean of the s term sin²(i − t)/sin²(i +
                    // t) and the p term tan²(i − t)/tan²(i + t). Example without the elevation
                    // correction: i 1.047 and t 0.620 give s ≈ 0.173 and p ≈ 0.002, so r11 ≈
                    // 0.087.
                    r11 = (pow( sin(phi11 - phi11p),2)/pow(sin(phi11 + phi11p),2)  + pow( tan(phi11 - phi11p),2)/pow( tan(phi11 + phi11p),2))/2;
                                        r31 = (pow(abs( sin(phi31 - phi31p)),2)/pow(abs(sin(phi31 + phi31p)),2)  + pow(abs( tan(phi31 - phi31p)),2)/pow(abs(tan(phi31 + phi31p)),2))/2;   
                                        r41 = (pow( sin(phi41 - phi41p),2)/pow(sin(phi41 + phi41p),2)  + pow( tan(phi41 - phi41p),2)/pow( tan(phi41 + phi41p),2))/2; 
                      
                                        // When phi31 and phi31p are both 0 (theta 0 with no
                                        // elevation, or with the correction off) both ratios are
                                        // 0/0; NaN is the only float unequal to itself, and r31 is
                                        // then set to 0.
                                        if (r31 != r31) { //NaN check 
                                                  r31 = 0;
                                        }
               
                    // An inside angle beyond the critical angle is total internal reflection: r is
                    // 1 and the NaN outside angle is never used in the formula.
                    if (phi32p > phiTIR) {
                        r32 = 1;
                    }
                    else {
                        r32 = (pow( sin(phi32 - phi32p),2)/pow(sin(phi32 + phi32p),2)  + pow( tan(phi32 - phi32p),2)/pow( tan(phi32 + phi32p),2))/2;   
                    }
                    if (phi12p > phiTIR) {
                        r12 = 1;
                    }
                    else {
                        r12 = (pow( sin(phi12 - phi12p),2)/pow(sin(phi12 + phi12p),2)  + pow( tan(phi12 - phi12p),2)/pow( tan(phi12 + phi12p),2))/2;
                    }
                    if (phi42p > phiTIR) {
                        r42 = 1;
                    }
                    else {
                        r42 = (pow( sin(phi42 - phi42p),2)/pow(sin(phi42 + phi42p),2)  + pow( tan(phi42 - phi42p),2)/pow( tan(phi42 + phi42p),2))/2;
                    }

                    // Each product follows its path: a (1 − r) for every pass through a face and
                    // an r for every internal reflection, at the face the path uses; path 0 enters
                    // and leaves face 3 at equal angles, hence (1 − r31) twice.
                    FresnelFactors[0] = pow(1-r31,2);
                    FresnelFactors[1] = (1-r11)*(1-r12);
                    FresnelFactors[2] = (r11);
                    FresnelFactors[3] = (1-r31)*(1-r32);
                    FresnelFactors[4] = (1-r41)*(1-r42);
                    FresnelFactors[5] = pow(1-r41,2);
                    FresnelFactors[6] = r41;
                    FresnelFactors[7] = pow(1-r11,2)*r12;
                    FresnelFactors[8] = r31;
                    FresnelFactors[9] = (1-r41)*r42*(1-r42);
                    FresnelFactors[10] = (1-r31)*r31*(1-r32);
                    FresnelFactors[11] = pow(1-r41,2)*r42;
                    FresnelFactors[12] = pow(1-r11,2);
                    FresnelFactors[13] = pow(1-r31,2)*pow(r32,2)*1;
                    FresnelFactors[14] = pow(1-r11,2)*pow(r12,2)*1;
                    FresnelFactors[15] = pow(1-r31,2)*r31;
                    FresnelFactors[16] = (1-r31)*r32*1*(1-r31);
                    FresnelFactors[17] = (1-r31)*r32*1*(1-r31);
                    FresnelFactors[18] = pow(1-r31,2)*r32;
                    FresnelFactors[19] = (1-r11)*r12*(1-r12);
                    FresnelFactors[20] = (1-r11)*r12*r11*(1-r12);
                    FresnelFactors[21] = (1-r41)*r42*r41*(1-r42);
                    FresnelFactors[22] = (1-r31)*r32*r31*(1-r32);
                    // These paths have the same sequence of faces and angles as path 16, so they
                    // share its product; slots 26 to 28 are set just below, and each slot is
                    // written once per step, so the order does not matter.
                    FresnelFactors[23] = FresnelFactors[16];
                    FresnelFactors[24] = FresnelFactors[16];
                    FresnelFactors[25] = FresnelFactors[16];
                    FresnelFactors[29] = FresnelFactors[16];
                    FresnelFactors[30] = FresnelFactors[16];
                    FresnelFactors[31] = FresnelFactors[16];
                    FresnelFactors[32] = FresnelFactors[16];
                    FresnelFactors[33] = FresnelFactors[16];
                    FresnelFactors[34] = FresnelFactors[16];
                    FresnelFactors[26] = (1-r41)*r41*(1-r42);
                    FresnelFactors[27] = (1-r11)*r11*(1-r12);
                    FresnelFactors[28] = (1-r11)*r11*(1-r12);
                    FresnelFactors[35] = (1-r11)*r12*r11*(1-r11);
                    FresnelFactors[36] = (1-r31)*r32*r31*(1-r31);
                    FresnelFactors[37] = (1-r41)*r42*r41*(1-r41);
                    FresnelFactors[38] = (1-r11)*r11*r12*(1-r11);
                    FresnelFactors[39] = (1-r41)*r41*r42*(1-r41);                   
                    FresnelFactors[40] = (1-r11)*r12*1*(1-r12);                   
                    FresnelFactors[41] = (1-r41)*r42*1*(1-r42);
                    FresnelFactors[42] = (1-r31)*r32*1*(1-r32);
                    FresnelFactors[43] = (1-r11)*r11*r12*(1-r11);
                    FresnelFactors[44] = (1-r31)*r31*r32*(1-r31);                   
                    FresnelFactors[45] = (1-r31)*r32*1*r31*(1-r31);                
                    FresnelFactors[46] = (1-r31)*r32*1*r31*(1-r31);                  
                    
                    if (TogglePath132) {
                        //1-3-2 path integration
                        Include132(); //scale the other geometric factors by the prism side area
                        pis( cL, theta, nc); //results in ep in this case, angle to the normal of the side.                                                                        
                        // ep comes from pis; since sin(pi − ev − ep) = sin(ev + ep) and the
                        // tangent term is squared, this is the same reflectance form with angles
                        // ep and ev.
                        r132 = (pow(sin(ep - ev),2)/pow(sin(PI - ev - ep),2)  + pow(tan(ep - ev),2)/pow(tan(PI - ev - ep),2))/2;
                        
                        // cos11, cos31 and cos41 belong to the uncorrected angles: cos(ev) adds
                        // the elevation, as these rays enter through the basal face.
                        phi132A1 = acos((cos(ev)*cos11)/nc);                       
                        phi132A1p = asin(nc*sin(phi132A1));
                        phi132A2 = acos((cos(ev)*cos31)/nc);
                        phi132A2p = asin(nc*sin(phi132A2));
                        phi132A3 = acos((cos(ev)*cos41)/nc);
                        phi132A3p = asin(nc*sin(phi132A3));                          
                        
                        // A ray inside beyond asin(1/nc) is totally reflected at that face, so the
                        // reflectance is 1 and phi132A1p (NaN there) is not used.
                        if (phi132A1 > asin(1/(nc))) {
                          r132A1 = 1;
                        }
                        else {                      
                          r132A1 = (pow( sin(phi132A1 - phi132A1p),2)/pow(sin(phi132A1 + phi132A1p),2)  + pow( tan(phi132A1 - phi132A1p),2)/pow( tan(phi132A1 + phi132A1p),2))/2;                 
                        }
                        if (phi132A2 > asin(1/(nc))) {
                          r132A2 = 1;
                        }                        
                        else {
                          r132A2 = (pow( sin(phi132A2 - phi132A2p),2)/pow(sin(phi132A2 + phi132A2p),2)  + pow( tan(phi132A2 - phi132A2p),2)/pow( tan(phi132A2 + phi132A2p),2))/2;   
                        }
                        if (phi132A3 > asin(1/(nc))) {
                          r132A3 = 1;
                        }
                        else {                       
                          r132A3 = (pow( sin(phi132A3 - phi132A3p),2)/pow(sin(phi132A3 + phi132A3p),2)  + pow( tan(phi132A3 - phi132A3p),2)/pow( tan(phi132A3 + phi132A3p),2))/2;                        
                        }  
                                                                                                               
                        // Paths 47 to 49 weight each entrance region from pis by sin(ev)/2, while
                        // Include132 has scaled paths 0 to 46 by cL·cos(ev).
                        GeometricFactors[47] = Areas[0]*sin(ev)/2; //integration
                        FresnelFactors[47] = r132A1*pow(1-r132,2);
                        
                        GeometricFactors[48] = Areas[1]*sin(ev)/2;
                        FresnelFactors[48] = r132A2*pow(1-r132,2);
                        
                        GeometricFactors[49] = Areas[2]*sin(ev)/2;
                        FresnelFactors[49] = r132A3*pow(1-r132,2);
                        
                    }  
                      
                    // Adds this theta step's 50 contributions to the bins of colour col; it must
                    // follow the deflection, geometric and Fresnel values for the same step.
                    Intensities();             
                    theta0 += dtheta;
                    
               }
               // Category sums and the plot maximum are rebuilt once per colour after its whole
               // sweep; MaxInt ends up as the maximum of the last colour swept.
               GetCat();
               GetMax();
               col += 1;
            }
        }
            // Shown whenever the elevation correction of the Fresnel angles is off; the 'i' key
            // switches it.
            if ( ToggleI == false ) {
                fill(0.0f, 0.0f, 0.0f, 1.0f);
                text("no incidence plane correction for Fresnel coefs.",150,60);
         }    
                
        
        
        strokeWeight(2);
                
        // The thick curve shows category 12 with the obstruction on and the total, category 0,
        // otherwise.
        if (ToggleCardBoard) {
            SumLine = 12;
        }
            else {
            SumLine = 0;
        }
        
        // With dispersion the three colours are drawn in red, green and blue from colours 0, 1 and
        // 2; without it, colour 0 only, in black.
        if (ToggleDispersion) {
            DrawLine(0,SumLine,1.0f, 0.0f, 0.0f, 0.1f);
            DrawLine(1,SumLine, 0.0f, 1f, 0.0f, 0.1f);
            DrawLine(2,SumLine, 0.0f, 0.0f, 1.0f, 0.1f);
        }                            
        else {
            DrawLine(0,SumLine,0.0f, 0.0f, 0.0f, 0.1f);
        }
        
        strokeWeight(1);
        // These categories are drawn for colour 0 whatever the toggles say.
        DrawLine(0,11,1.0f, 1.0f, 1.0f, 0.1f);
        DrawLine(0,2,1.0f, 0.0f, 0.5f, 0.1f);//parry arc
        DrawLine(0,4,0.14f, 0.62f, 0.86f, 0.1f);
        DrawLine(0,13,0.21f, 0.77f, 0.97f, 0.1f);//sum of 3-6-3       
        DrawLine(0,16,0.7f, 0.0f, 0.0f, 0.2f);//3-8-7-5 path only        
        
        //draw ALL the individual paths requested
        if (!ToggleCardBoard) { //no cardboard
            DrawLine(0,7,0.21f, 0.77f, 0.97f, 0.1f);
            DrawLine(0,1,1.0f, 0.0f, 0.0f, 0.1f);
            DrawLine(0,3,0.95f, 0.86f, 0.26f, 0.3f);
            DrawLine(0,5,0.18f, 0.87f, 0.78f, 0.1f);
            DrawLine(0,6,1.0f, 0.5f, 0.0f, 0.1f); 
            DrawLine(0,8,0.0f, 0.5f, 0.0f, 0.1f);                                 
            DrawLine(0,9,0.0f, 0.3f, 0.0f, 0.1f);   
            DrawLine(0,10,1.0f, 1.0f, 1.0f, 0.1f);                 
        }
			
		  if (TogglePath132) {
			    DrawLine(0,15,0.0f, 0.0f, 1.0f, 0.2f);//1-3-2 paths
		  }
        
        // Translucent band behind the x-axis labels.
        noStroke();
        fill(1f, 1f, 1f, 0.5f);        
        rect(0, CSizey-60, CSizex, 40);
              
        strokeWeight(1);
        stroke(0.0f, 0.0f, 0.0f, 1.0f);       
        // 0.17453294 rad is 10 degrees, so 19 ticks from 0 to 180 degrees are drawn, about 77.2
        // pixels apart, at the top and above the label band.
        for (i=0; i<=18; i++) { 
            line( XOffset + i*0.17453294f*psiScale, 0, XOffset + i*0.17453294f*psiScale, 10); //ticks every 10 degs along the x axis            
            line( XOffset + i*0.17453294f*psiScale, CSizey -20, XOffset + i*0.17453294f*psiScale, CSizey -30);

        }
   
        for (i=0; i<=10; i++) {
            for (j=1; j<=9; j++) {               
               // Tick marks at j·MaxInt/10^i: j = 1 gives signum(0) = 0 and a 20-pixel decade
               // tick, j ≥ 2 gives −1 and a 10-pixel tick. In log mode MaxInt/10 sits 115 pixels
               // below the top of the plot at int. scale 1.
               line( 0, YOffsetV()-axisScale(j*MaxInt/pow(10,i)), 20+10f*signum(1-j), YOffsetV()-axisScale(j*MaxInt/pow(10,i)) );
            }                        
        }                          
        
   
        // Axis numbers every 20 degrees; the x offsets shift wider labels left so they stay
        // centred under their ticks.
        image(im_0, XOffset-4 + 0    *psiScale, CSizey-55);
        image(im_20, XOffset-8 + 0.34906587f*psiScale, CSizey-55);
        image(im_40, XOffset-8 + 0.69813174f*psiScale, CSizey-55);
        image(im_60,  XOffset-8 + THIRD_PI*psiScale, CSizey-55);
        image(im_80, XOffset-8 + 1.39626350f*psiScale, CSizey-55);
        image(im_100, XOffset-14 + 1.74532940f*psiScale, CSizey-55);
        image(im_120,XOffset-14 + 2.09439510f*psiScale, CSizey-55);
        image(im_140, XOffset-14 +2.4434612f*psiScale, CSizey-55);
        image(im_160, XOffset-14 +2.792527f*psiScale, CSizey-55);
        image(im_180, XOffset-37 + PI*psiScale, CSizey-55);
        
        // The marker for thetaBS is shown only with the 1-3-2 paths on.
        if (TogglePath132) {
            stroke(0.0f, 0.0f, 1.0f, 1.0f);
            line( XOffset + thetaBS*psiScale, 0, XOffset + thetaBS*psiScale, LineLength );//raytrace straight-trough line
            image(imBS, XOffset + thetaBS*psiScale, 12);//raytrace straight-trough image
        }
     
        stroke(1.0f, 0.0f, 0.0f, 1.0f);
        // Each marker pairs a line with a caption image; the translucent rectangle spans the range
        // between the min and max angles of the same feature.
        line( XOffset + thetaPHmin*psiScale, 0, XOffset + thetaPHmin*psiScale, LineLength );//parhelion
        image(im_90PHmin, XOffset + thetaPHmin*psiScale, 10);
        noStroke();
        fill(1.0f, 0.0f, 0.0f, 0.2f);
        rect(XOffset + thetaPHmin*psiScale, 0, (thetaPHmax-thetaPHmin)*psiScale, 8);
        stroke(1.0f, 0.0f, 0.5f, 1.0f);
        line( XOffset + theta90PHmax*psiScale, 0, XOffset + theta90PHmax*psiScale, LineLength );//anti-helion
        image(im_90PHmax, XOffset + theta90PHmax*psiScale, 12);    
        
            
        stroke(0.14f, 0.62f, 0.86f, 1.0f); 
        line( XOffset + thetaL1*psiScale, 0, XOffset + thetaL1*psiScale, LineLength );//lateral
        line( XOffset + thetaL1max*psiScale, 0, XOffset + thetaL1max*psiScale, LineLength );//lateral
        noStroke();
        fill(0.14f, 0.62f, 0.86f, 0.2f);
        rect(XOffset + thetaL1min*psiScale, 0, (thetaL1max-thetaL1min)*psiScale, 8);
        stroke(0.95f, 0.86f, 0.26f, 1.0f);  
        
        line( XOffset + thetaL2min*psiScale, 0, XOffset + thetaL2min*psiScale, LineLength );//lateral solar
        line( XOffset + thetaL2max*psiScale, 0, XOffset + thetaL2max*psiScale, LineLength );//lateral solar
        noStroke();
        fill(0.95f, 0.86f, 0.26f, 0.4f);
        rect(XOffset + thetaL2min*psiScale, 8, (thetaL2max-thetaL2min)*psiScale, 16);
        image(imL2min, XOffset + thetaL2min*psiScale, 10);
        image(imL2max, XOffset + thetaL2max*psiScale, 12);
        image(imL1, XOffset + thetaL1*psiScale, 12);        
        
        stroke(0.18f, 0.87f, 0.78f, 1.0f); 
        line( XOffset + theta375*psiScale, 0, XOffset + theta375*psiScale, LineLength );//3-7-5
        image(im375, XOffset + theta375*psiScale, 12);
        line( XOffset + theta375min*psiScale, 0, XOffset + theta375min*psiScale, LineLength );//3-7-5
        image(im375min, XOffset + theta375min*psiScale, 12);     
        
        // Round-trip angles come from getAngles for colour 0; trips 4, 7 and 10 are always
        // annotated, the rest only without the obstruction, and 5·k staggers the label heights.
        DrawAnnotationNumber(4,RoundTripThetai[1],-20, "3-5-6-7-3 (RT#1)");                     
        for (k=2; k<13; k +=1) {
            if ( k==4 || k==7 || k==10 ) {
                DrawAnnotationNumber(7,RoundTripThetai[k],5*k, "RT#" + str(k));
            }                       
        }                                    
        // Fixed positions: 2.8797934 rad is 165 degrees, 0.17453294 is 10 and 0.2617994 is 15; the
        // leader line starts at the height of the given category curve.
        DrawAnnotationNumber(14,2.8797934f,50, "3-6-3");
        DrawAnnotationNumber(2,theta90PHmax,-50,"3-5-7-3"); 
        DrawAnnotationNumber(11,0.17453294f,-30,"3");            
        DrawAnnotationNumber(16,0.26179940f,150, "3-8-7-5-3"); 
           
        //ANNOTATE THE INDIVIDUAL PATHS REQUESTED
        if (!ToggleCardBoard) {//no cardboard     
            DrawAnnotationNumber(1,(thetaPHmin+thetaPHmax)/2,-100,"3-7");
            DrawAnnotationNumber(10,2.0943951f,-100,"3-5-7-4");
            DrawAnnotationNumber(10,2.0943951f,-90,"3-6-8-4");
            DrawAnnotationNumber(5,2.4434612f,0,"3-7-5");
            DrawAnnotationNumber(6,1.7453293f,-30,"3-8-7");
            DrawAnnotationNumber(8,2.5656343f,230,"3-7-4");
            DrawAnnotationNumber(9,2.617994f,260, "3-6-4");
            DrawAnnotationNumber(3,(thetaL2min+thetaL2max)/2,0, "3-8-7-5");
            DrawAnnotationNumber(3,(thetaL2min+thetaL2max)/2,10, "3-5-6-7");
                   
            for (k=2; k<13; k +=1) {
                if ( k==4 || k==7 || k==10 ) {
                } 
                else {                   
                    DrawAnnotationNumber(7,RoundTripThetai[k],5*k, "RT#" + str(k));
                }
            }                            
            
        } //end ToggleCardboard

        
      
        // Drawn last, so the colour strip sits on top of the band along the bottom edge.
        DrawImage();            
    }
        
    /**
     * Works in place on all 50 deflection angles and uses the shared counter k, so it must not run
     * inside a loop over k.
     */
    public void DeflectionAngleReflection() {
    //Implement divergence as gaussian noise on the deflection angles, folded back into 0..pi
          k = 0;
          // With divergence 0 the noise term is 0 and only the fold acts. The fold takes |angle| up
          // to 3pi: 3.5 becomes 2pi − 3.5 ≈ 2.783 and 7.0 becomes 7.0 − 2pi ≈ 0.717. An angle of
          // exactly pi stays pi, rounds to bin 1000 and is dropped in Intensities.
          while (k<50) {
            // randomNormal() gives a standard normal value, so divergence is the standard
            // deviation in radians; with divergence 0 nothing changes.
            DeflectionAngles[k] += divergence*randomNormal();                                                                                                  
            DeflectionAngles[k] = abs(DeflectionAngles[k]); //some below 0 .Now all is positive
            if (DeflectionAngles[k] >= PI) {
                DeflectionAngles[k] = abs(TWO_PI - DeflectionAngles[k]); //copy accross.
            }
            k += 1;
          }                 
    }
    
    /**
     * Multiplies paths 0 to 46 by cL·cos(ev), e.g. 2·0.766 ≈ 1.53 at c:a 1 and 40 degrees. The
     * factors are rebuilt every theta step, so one call per step never compounds; it must come
     * after they are computed and before Intensities.
     */
    public void Include132() {
    	for (int i = 0; i < 47; i++) {
				GeometricFactors[i] = GeometricFactors[i]*cL*cos(ev);
			}
    }
    
    /**
     * Fills the intensity arrays with 1e-12 rather than 0, so every category sum is positive and
     * log(x/MaxInt) in axisScale stays finite. Only colours below colMax are cleared. Zeroing the
     * per-path arrays keeps paths 47 to 49 at zero while the 1-3-2 toggle is off.
     */
    public void SetIntZero() {
        int c = 0;
        while (c < colMax) { //iterate for each colour
            int path = 0;
	        while (path < 50 ) {
	            int bin = 0;
		        while (bin < 1000) {
			        Intensity[c][path][bin] = 0.000000000001f; //force the intensity so a line occurs throughout
	  
	                bin += 1;
		        }
		        path += 1;
            }
	        c += 1;
        }
        int i = 0;
        while (i<50) {
            DeflectionAngles[i] = 0;
            GeometricFactors[i] = 0;
            FresnelFactors[i] = 0;
            i += 1;            
        }

        c = 0;
		while (c < colMax) { //iterate for each colour
			int cat = 0;  
	    while (cat < 17) {  
	      int bin = 0;
		    while (bin < 1000) {
			    IntensityCat[c][cat][bin] = 0.000000000001f;
			    bin += 1;
		    }
		    cat += 1;
        }
	    c += 1;
      }
  }
  

            
    
    /**
     * Rounds each deflection angle to the nearest bin, so 0.664 rad gives 0.664/0.0031416 ≈ 211.4,
     * bin 211, and adds Fresnel × geometric factor there. An angle that rounds to 1000 (deviation
     * of pi or very close to it) falls outside the array and is skipped.
     */
    public void Intensities() {                         
         k = 0;
         while (k < 50) {          
          
         thetai = round(DeflectionAngles[k]/dpsi); //angle category for each ray. Round to avoid interpolation

         if (thetai>=0 && thetai<1000) { //ignore angles outside the binned range
            Intensity[col][k][thetai] += FresnelFactors[k]*GeometricFactors[k];
         }
         k += 1; 
            
         } //end rays
    }
    
    /**
     * For every bin, category 0 is the sum of all 50 paths and the other 16 are fixed groups of
     * path indices named in the comments; all read and write only colour col, so this runs once
     * per colour after its sweep.
     */
    public void GetCat() {
            
        //get the intensity values for each bin and ray category (sum) 
        thetai = 0;
        while (thetai<1000) {
            
            IntensityCat[col][0][thetai] = 0;//don't triple the values, initialise with k==0.
            k = 0; 
	        while (k < 50 ) {
                IntensityCat[col][0][thetai] += Intensity[col][k][thetai];
		        k += 1;
            }
          
            IntensityCat[col][1][thetai] = Intensity[col][1][thetai]+Intensity[col][3][thetai]+Intensity[col][4][thetai];
            IntensityCat[col][2][thetai] = Intensity[col][20][thetai]+Intensity[col][21][thetai]+Intensity[col][22][thetai]; //parry arc
            IntensityCat[col][3][thetai] = Intensity[col][26][thetai]+Intensity[col][27][thetai]+Intensity[col][40][thetai]+Intensity[col][41][thetai]+Intensity[col][42][thetai]; //refraction reflection 3-5  
            IntensityCat[col][4][thetai] = Intensity[col][13][thetai]+Intensity[col][14][thetai];//antiparhelic
            IntensityCat[col][5][thetai] = Intensity[col][7][thetai]+Intensity[col][11][thetai]+Intensity[col][18][thetai];
            IntensityCat[col][6][thetai] = Intensity[col][5][thetai]+Intensity[col][12][thetai];
            IntensityCat[col][7][thetai] = Intensity[col][16][thetai]+Intensity[col][17][thetai]+Intensity[col][24][thetai]+Intensity[col][25][thetai];
            IntensityCat[col][7][thetai] += Intensity[col][30][thetai]+Intensity[col][31][thetai]+Intensity[col][33][thetai]+Intensity[col][34][thetai];
            IntensityCat[col][8][thetai] = Intensity[col][9][thetai]+Intensity[col][19][thetai];            
            IntensityCat[col][9][thetai] = Intensity[col][10][thetai]+Intensity[col][28][thetai];
            IntensityCat[col][10][thetai] = Intensity[col][35][thetai]+Intensity[col][36][thetai]+Intensity[col][37][thetai]+Intensity[col][43][thetai]+Intensity[col][44][thetai]+Intensity[col][45][thetai]+Intensity[col][46][thetai];
            
            IntensityCat[col][11][thetai] = Intensity[col][2][thetai] + Intensity[col][6][thetai] + Intensity[col][8][thetai];
         
            IntensityCat[col][12][thetai] = Intensity[col][2][thetai] + Intensity[col][20][thetai] + Intensity[col][6][thetai] + Intensity[col][21][thetai];
            IntensityCat[col][12][thetai] += Intensity[col][8][thetai] + Intensity[col][15][thetai] + Intensity[col][22][thetai];         
            IntensityCat[col][12][thetai] += Intensity[col][13][thetai] + Intensity[col][14][thetai] + Intensity[col][23][thetai] + Intensity[col][29][thetai] + Intensity[col][32][thetai];//circumhorizon 
            IntensityCat[col][13][thetai] = Intensity[col][23][thetai] + Intensity[col][29][thetai] + Intensity[col][32][thetai];     //3-6-3-x noseless helion 
            IntensityCat[col][14][thetai] = Intensity[col][15][thetai];
            IntensityCat[col][15][thetai] = Intensity[col][47][thetai] + Intensity[col][48][thetai]+ Intensity[col][49][thetai]; //1-3-2 paths
            IntensityCat[col][16][thetai] = Intensity[col][38][thetai]+ Intensity[col][39][thetai]; //3-8-7-5 (hidden upper tangent arcs) 
            thetai += 1;
        }    
    }
    
    /**
     * Scans the total, category 0, of colour col; MinInt, 1/10000 of the peak, sets the exposure
     * normalisation in DrawImage.
     */
    public void GetMax() {
      //find intensity maximum of all raypaths for scaling 
         MaxInt = 0;
         thetai = 0;
         while (thetai<1000) {
            if (IntensityCat[col][0][thetai] > MaxInt) { 
                MaxInt = IntensityCat[col][0][thetai] ;
            }
            thetai += 1;
         }
         MinInt = MaxInt/10000f; //set dynamic range to compress log display only.
    }
    
    /**
     * Returns 1, −1 or 0 by sign; used to pick the tick lengths on the y axis.
     */
    public float signum(float x) { 
         if (x > 0) {
             return 1;
        }
        else if (x < 0) {
             return -1;
        }
        else {
            return 0;
        }
    }
    
    /**
     * Draws one category curve as a closed filled shape: it starts and ends YScale·50 = 2500
     * pixels below YOffsetV, off the canvas, so the fill runs off the bottom edge. Bin 0 is
     * skipped, and after the loop the shared counter i is 1000, which puts the closing corner at
     * deviation pi.
     */
    public void DrawLine(int col, int cat, float R, float G, float B, float alpha) {
         beginShape();
         stroke(R, G, B, 1.0f);
         fill(R, G, B, alpha);
         vertex(XOffset, YOffsetV() + YScale*50.0f);
         for ( i = 1 ; i < 1000 ; i += 1 ) {            
                vertex(XOffset + i*dpsi*psiScale, YOffsetV()-axisScale(IntensityCat[col][cat][i]));
         }
         vertex(XOffset + i*dpsi*psiScale, YOffsetV() + YScale*50.0f);  //finish the ends
         endShape();      
   }
    
    public void DrawImage() {
         // Example with exposure 30: Normalisation = 0.015/MinInt = 150/MaxInt, so a bin at
         // MaxInt/1000 gives 0.15^(1/2.4) ≈ 0.45, while anything above MaxInt/150 gives a value
         // past 1, the top of the colour range.
         float Normalisation = Exposure*0.0005f/MinInt;
         float GammaAdj = 1.00f/2.4f;
         int cat = 0;
         
         strokeWeight(3);      
         
         // The strip follows the obstruction toggle the same way as the thick curve.
         if (ToggleCardBoard) {
             cat = 12;
         }
                     
         // With dispersion colours 0, 1 and 2 become the red, green and blue of each one-bin-wide
         // vertical line; otherwise colour 0 is drawn as grey.
         if (ToggleDispersion) {
            for ( i = 0 ; i < 1000 ; i += 1 ) {              
                 rim = pow((Normalisation*IntensityCat[0][cat][i]),GammaAdj);                 
                 gim = pow((Normalisation*IntensityCat[1][cat][i]),GammaAdj);
                 bim = pow((Normalisation*IntensityCat[2][cat][i]),GammaAdj);
                 
                 stroke(rim, gim, bim, 1.0f);                                       
                 
                 line(XOffset+i*dpsi*psiScale, CSizey-20, XOffset+i*dpsi*psiScale, CSizey);               
            }
         }
         else {
            for ( i = 0 ; i < 1000 ; i += 1 ) {              
                 rim = pow((Normalisation*IntensityCat[0][cat][i]),GammaAdj);
                 
                 stroke(rim, rim, rim, 1.0f);
                 line(XOffset+i*dpsi*psiScale, CSizey-20, XOffset+i*dpsi*psiScale, CSizey);               
            }
         }
         
    }
    
    /**
     * Plots one raw path of Intensity instead of a category, bins 0 to 998 as an open shape with
     * no baseline corners.
     */
    public void DrawLineIndiv(int col, int cat, float R, float G, float B, float alpha) {
         beginShape();
         stroke(R, G, B, 1.0f);
         fill(R, G, B, alpha);      
         for ( i = 0 ; i < 999 ; i += 1 ) {
                vertex(XOffset + i*dpsi*psiScale, YOffsetV()+-axisScale(Intensity[col][cat][i]));         
         }
         endShape();
    }
    
    /**
     * Draws a leader from the curve of category cat at angle theta down to y = 270 + depth and
     * writes the label 5 pixels above that end. Example: theta 0.1745 and depth −30 give bin 56, x
     * ≈ 82 and Yfar 240. The check on thetai keeps angles of pi or more from indexing past the
     * last bin.
     */
    public void DrawAnnotationNumber(int cat,float theta,int depth, String annotation ) {
         stroke(0.7f, 0.0f, 0.0f, 1.0f);           
         fill(0.7f, 0.0f, 0.0f, 1.0f);             
         int Yfar = 270 + depth;       
         
         thetai = round(theta/dpsi);
         if (thetai < 1000) { 
         line( XOffset + theta*psiScale, YOffsetV()-axisScale(IntensityCat[0][cat][round(theta/dpsi)]) , XOffset + theta*psiScale, Yfar );
         }
         text(annotation, XOffset + theta*psiScale , Yfar-5 );
    }
    
    
  /**
   * Log mode: YScale·ln(x/MaxInt) shrunk by 1/(0.01·yLinScale + 0.99), so the peak is 0 and
   * MaxInt/100 gives −230 pixels at int. scale 1. Linear mode: 500·yLinScale·x/MaxInt pixels.
   */
  public float axisScale(float x) {

     if ( LogScale ) {
        return 1.0f/(0.01f*yLinScale+0.99f)*YScale*log(x/MaxInt);
     }
     else {      
        return 10f*yLinScale*YScale*(x/MaxInt);
     }
  }
  
  /**
   * Log plots hang down from the top (the peak at y 40, weaker values lower); linear plots rise
   * from y = CSizey − 40, for example 560 − 500 = 60 for the peak at scale 1.
   */
  public float YOffsetV() {
     if ( LogScale ) {
        return YOffset;
     }
     else {
        return CSizey - YOffset;
     }
  }
                                  
  public float randomNormal() {
     //standard normal deviate, polar method
     float v1 = 1;
     float v2 = 1;
     float s = 2;

   // Points are drawn in the square until one falls inside the unit circle; only the first of the
   // two deviates the method yields is returned.
   while( s >= 1 ) 
   {
      v1 = random(-1, 1);
      v2 = random(-1, 1);
      s = v1 * v1 + v2 * v2;
   }

   return v1 * sqrt( -2 * log(s) / s );
  }      
                                 
  /**
   * Colour col gets n0 + col/300, e.g. 1.31, 1.3133, 1.3167.
   */
  public float refractiveindex() {
      return n0 + dndcol*col;     
  }   

  public void getAngles(float n) {
          // Minimum deviation of a 60-degree prism, 2·asin(n/2) − pi/3: about 0.634 rad (36.3
          // degrees) for n 1.49. theta90PHmax below is 2pi/3 minus this.
          thetaPHmin = 2*asin( n*sin(0.5235988f)) - THIRD_PI;
          thetaPHmax = 0.5235988f+asin( n*sin(THIRD_PI - asin(1/n))  );
          theta90PHmax =  2.0943952f - thetaPHmin;
          
          // For n 1.49: thetaL1min = 2·acos(0.745) ≈ 1.460 rad and thetaL1 = 2·acos(0.457) ≈ 2.193
          // rad; the min() keeps thetaL1max at pi or below.
          thetaL1min = 2* acos(n/2);
          thetaL1max = min(2*acos(n/(2*sqrt(19)) ),PI);
          thetaL1 = 2* acos(n*sin(THIRD_PI - asin(1/n)));
          
          // For n 1.49: thetaL2min ≈ 1.047 + 1.681 = 2.728 rad and thetaL2max ≈ 2.618 + 0.474 =
          // 3.092, under the pi cap.
          thetaL2min = THIRD_PI+ 2*asin(n/2);
          thetaL2max = min(2.61799387f+asin(n*sin(THIRD_PI - asin(1/n))),PI);
           
          // For n 1.49 about 1.047 + 2·0.474 = 1.995 rad; theta375min below gives about 1.618.
          theta375 = THIRD_PI + 2.0f*asin( n*sin(THIRD_PI-asin(1/n)));
          
          
          // Trips 1 to 19 are filled; the drawing code reads trips 1 to 12.
          for (int i=1; i<20; i += 1) {
           RoundTripThetai[i] = RoundTripAngle(i, n); //get array of all RoundTrip rainbow angles 
           RoundTripThetaWidthsi[i] = RoundTripWidth(i,n);       
          }                                        
          
          // nc·cos(asin(1/nc)) equals sqrt(nc² − 1), so at ev 0 with nc 1.31 this is 2·asin(0.846)
          // ≈ 2.019 rad; the result is finite only while sqrt(nc² − 1) ≤ cos ev.
          thetaBS = 2 * asin(nc*cos(asin(1.0f/nc))/cos(ev)); 
          theta375min = THIRD_PI + 2.0f*asin( n/(2.0f*sqrt(7.0f) ) );              
  }
  
  public float RoundTripAngle(int k, float n) {
          float x = 2*k + 1;
          // x = 2k + 1. Example, k 1 and n 1.49: pi + 2·asin(1.49/sqrt 28) ≈ 3.142 + 0.571 =
          // 3.712, folded to 2pi − 3.712 ≈ 2.571 rad (147°).
          float y = (PI*x/3 + 2*asin(n/(sqrt(1+3*pow(x,2))) )  ) % TWO_PI;
          // Turns an angle between pi and 2pi into its mirror below pi, the same fold used for the
          // deflection angles.
          if (y>PI) {
            y = TWO_PI - y; } // get it into the first quadrant
          return y;
  }
          
  /**
   * Example, k 1 and n 1.49: x 3, 4n/sqrt3 ≈ 3.441, 2/9 ≈ 0.222 and (7 + 0.740)/81 ≈ 0.096, giving
   * about 1.094.
   */
  public float RoundTripWidth(int k, float n) { //full
          float x = 2.0f*k + 1.0f;
          return ((4.0f*n)/sqrt(3))*(2/pow(x,2)+ (7+pow(n,2)/3)/pow(x,4) );
  }
          
        
  //areas of the three entrance regions of the 1-3-2 paths, as polygons in the prism cross-section
  public float pis(float ca, float theta, float nc) {

    // Sines and cosines of theta up to 4·theta feed the closed-form corner formulas below.
    float cosx = cos(theta);
    float sinx = sin(theta);
    float sqrt3 = sqrt(3);
    float cos2x = cos(2.0f*theta);
    float sin2x = sin(2.0f*theta);
    float cos3x = cos(3.0f*theta);
    float sin3x = sin(3.0f*theta);
    float cos4x = cos(4.0f*theta);
    float sin4x = sin(4.0f*theta);
    // Stored in the field ep, which draw reads for r132 right after this call; with ev 40 degrees
    // and nc 1.31, ep = acos(0.585) ≈ 0.946 rad.
    ep = acos(cos(ev)/nc);
    // Shift along x that grows with ca and shrinks as ep grows: with cL 2 and ep 0.946, 2/1.385 ≈
    // 1.44, so at theta 0 p1x = −0.866 + 1.44 ≈ 0.58.
    float fix = ca/tan(ep);
    float p1x = Px(1, theta)+fix;
    
    float p3x = (4*cosx - cos3x - 2*sqrt3*sinx + 4*p1x*sin2x + sqrt3*(2*p1x + sin3x))/(4*sqrt3);
    float p3y = -(-7 - 3*cos2x + cos4x + 2*p1x*(-1 + 2*cos2x)*(sqrt3*cosx + sinx) - 3*sqrt3*sin2x + sqrt3*sin4x)/(4*(3*cosx + sqrt3*sinx));
    
    float p4x = (3*p1x + 4*sqrt3*cosx - 3*p1x*cos2x - sqrt3*cos3x - 6*sinx + sqrt3*p1x*sin2x)/6;
    float p4y = (-2*cosx*(-3 + sqrt3*p1x*cosx + 3*p1x*sinx) - sqrt3*(-2*sinx + sin3x))/6;
    
    float p8x = -sqrt3*cosx/2 + sqrt3/cosx - sinx/2;
    float p8y = (cosx - sqrt3*sinx)/2;
    
    float p5x = -(-2*sqrt3 + sqrt3*cos2x + sin2x)/(2*(cosx + sqrt3*sinx));
    float p5y = (-cosx - sqrt3*sinx)/2;
    
    float p9x = (cos3x + 3*sqrt3*sinx + cosx*(-1 + 2*sqrt3*p1x*cosx - 2*p1x*sinx))/(2*sqrt3);
    float p9y = (-4 + (-9 + 4*sqrt3*p1x*cosx)*cos2x + cos4x + (sqrt3 + 4*p1x*cosx)*sin2x + sqrt3*sin4x)/(12*cosx - 4*sqrt3*sinx);
          
    float p1x63 = Px(6, theta)+fix;
    
    float p4x63 = (6*p1x63 + 4*sqrt3*cosx - sqrt3*cos3x + 6*sinx - 4*sqrt3*p1x63*sin2x - 3*sin3x)/12;
    float p4y63 = (-7*sqrt3 - 3*sqrt3*cos2x + 6*p1x63*cos3x + sqrt3*cos4x + 9*sin2x - 2*sqrt3*p1x63*(-2*sinx + sin3x) - 3*sin4x)/(12*(sqrt3*cosx - sinx));

    // Clamps pull the computed points back onto the hexagon outline: p4 no lower than p8, p9 no
    // higher than corner 4, p1x no further than p8x, p1x63 no further than p5x. In the example
    // above p8x is 0.866, so p1x = 0.58 is kept.
    if (p4y < p8y) {
        p4y = p8y;
        p4x = p8x;
    }
    if (p9y > Py(4, theta)) {
        p9y = Py(4, theta);
        p9x = Px(4, theta);
    }
     
    if (p1x > p8x) {
        p1x = p8x;
    }
    
    if (p1x63 > p5x) {
        p1x63 = p5x;
    }
    
    // The first region has four corners while p3 lies left of corner 3 and five, through p4 and
    // corner 3, otherwise; each area is taken at once because the next region overwrites the same
    // vertex buffers.
    if (p3x < Px(3, theta)) {           
            VerticesX[0] = Px(1, theta);
            VerticesX[1] = p1x;
            VerticesX[2] = p3x;
            VerticesX[3] = Px(2, theta);
            
            VerticesY[0] = Py(1, theta);
            VerticesY[1] = Py(1, theta);
            VerticesY[2] = p3y;
            VerticesY[3] = Py(2, theta);
            
            Areas[0] = PolygonArea(4);
    }
    else {
            VerticesX[0] = Px(1, theta);
            VerticesX[1] = p1x;
            VerticesX[2] = p4x;
            VerticesX[3] = Px(3, theta);
            VerticesX[4] = Px(2, theta);
            
            VerticesY[0] = Py(1, theta);
            VerticesY[1] = Py(1, theta);
            VerticesY[2] = p4y;
            VerticesY[3] = Py(3, theta);
            VerticesY[4] = Py(2, theta);
            
            Areas[0] = PolygonArea(5);

    }

                 
    // Same choice for the second region, using the point shifted from p1x by the x gap between
    // corners 6 and 1.
    if (p1x + (Px(6, theta) - Px(1, theta)) < p5x) {
            VerticesX[0] = Px(6, theta);
            VerticesX[1] = p1x + (Px(6, theta) - Px(1, theta));
            VerticesX[2] = p1x;
            VerticesX[3] = Px(1, theta);
            
            VerticesY[0] = Py(6, theta);
            VerticesY[1] = Py(6, theta);
            VerticesY[2] = Py(1, theta);
            VerticesY[3] = Py(1, theta);
            
            Areas[1] = PolygonArea(4);
    }
    else {
            VerticesX[0] = Px(6, theta);
            VerticesX[1] = p5x;
            VerticesX[2] = p9x;
            VerticesX[3] = p1x;
            VerticesX[4] = Px(1, theta);
            
            VerticesY[0] = Py(6, theta);
            VerticesY[1] = p5y;
            VerticesY[2] = p9y;
            VerticesY[3] = Py(1, theta);
            VerticesY[4] = Py(1, theta);
            
            Areas[1] = PolygonArea(5);
            
    }
                

    VerticesX[0] = Px(6, theta);
    VerticesX[1] = Px(5, theta);
    VerticesX[2] = p4x63;
    VerticesX[3] = p1x63;
    
    VerticesY[0] = Py(6, theta);
    VerticesY[1] = Py(5, theta);
    VerticesY[2] = p4y63;
    VerticesY[3] = Py(6, theta);
           
    Areas[2] = PolygonArea(4);

    // The return value is always 0; the results are Areas and the field ep.
    return 0.0f;    
                
  }                              
        
  //x coordinate of hexagon corner number corner, rotated by theta
  public float Px(int corner, float theta) {
     // Corners lie on a unit circle 60 degrees apart, corner 2 at (−sin theta, cos theta); at
     // theta 0 corner 1 is at (−0.866, 0.5) and corner 3 at (0.866, 0.5).
     return -sin(theta - (corner-2)*PI/3);
   }
   
   //y coordinate of hexagon corner number corner, rotated by theta
   public float Py(int corner, float theta) {
     return cos(theta - (corner-2)*PI/3);
   }
   
   //shoelace formula over the first vertexCount vertices
   public float PolygonArea(int vertexCount) {
     // Shoelace sum starting with the closing edge from the last vertex back to the first; signed,
     // positive for counter-clockwise order, e.g. (0,0), (1,0), (1,1), (0,1) gives 1. Uses the
     // shared counter i.
     float area = VerticesX[vertexCount-1]*VerticesY[0] - VerticesY[vertexCount-1]*VerticesX[0];
     for (i = 0; i < vertexCount-1; i += 1) {
         area = area + VerticesX[i]*VerticesY[i+1] - VerticesY[i]*VerticesX[i+1];
     }
     return area/2;
   }
        
  /**
   * The 'i' key switches the elevation correction of the Fresnel angles on and off and restarts
   * the sweep.
   */
  public void keyPressed() {
      if (key=='i') {
          ToggleI = !ToggleI;
          theta0 = 0f;
          
      }       
        
        

  }

  
  
    /**
     * Programmatically starts the sketch and displays it.
     * @param args command line arguments; these are usually handled by
     * Processing itself.
     */
    static public void main(String[] args) {
        // PApplet.main starts the sketch whose class name comes first; any command-line arguments
        // are appended after it.
        final String[] a = {"Halo"};
        if (args != null) {
            PApplet.main(PApplet.concat(a, args));
        }
        else {
           PApplet.main(a);
        }
    }
}

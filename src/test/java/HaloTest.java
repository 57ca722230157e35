/*
 * Drives one running Halo sketch through the same methods its sliders, toggles and button call,
 * and through posted key and mouse events, then checks the intensity sums it keeps per colour,
 * category and bin. start launches the shared sketch, and awaitSweep blocks the test thread until
 * a sweep begun after a change has finished, polling frameCount and DrawStop. Most tests put each
 * setting back before they end, because every test shares the sketch and JUnit fixes no order. The
 * last three tests build their own unstarted Halo and call its computing methods directly, with no
 * window or sweep.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// One sketch, started as Halo.main starts it, serves the job tests; every change waits for the
// sweep it starts. Run under Xvfb: the sketch opens its window.
public class HaloTest {

    /**
     * Set once in start and shared by every test that needs a finished sweep.
     */
    static Halo halo;

    @BeforeClass
    public static void start() throws Exception {
        halo = new Halo();
        // The sketch draws on its own animation thread, while the test thread only polls its
        // fields.
        PApplet.runSketch(new String[] {"Halo"}, halo);
        // Every test then begins with sums from a complete sweep at the setup defaults.
        awaitSweep();
    }

    // Waits until a frame begun after this call has finished its sweep.
    static void awaitSweep() throws InterruptedException {
        int first = halo.frameCount;
        long end = System.currentTimeMillis() + 120000;
        // Right after a change, DrawStop can still be true from the previous sweep, so the loop
        // also waits four more frames before it trusts that flag.
        while (halo.frameCount < first + 4 || !halo.DrawStop) {
            // Fails the test after two minutes instead of hanging when frames stop advancing.
            assertTrue("the sketch stopped drawing", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Strict > keeps the lowest bin on ties, so {1, 3, 3} gives bin 1.
     */
    static int peakBin(float[] sums) {
        int peak = 0;
        for (int bin = 0; bin < 1000; bin++) {
            if (sums[bin] > sums[peak]) {
                peak = bin;
            }
        }
        return peak;
    }

    static float total(float[] sums) {
        float sum = 0;
        for (int bin = 0; bin < 1000; bin++) {
            sum += sums[bin];
        }
        return sum;
    }

    /**
     * Turns the angle into a bin by dividing by dpsi and rounding, so a value of 383.6 expects the
     * colour-0, category-1 peak in bins 383 to 385.
     */
    static void assertParhelionAtThetaPHmin() {
        assertEquals(Math.round(halo.thetaPHmin / halo.dpsi), peakBin(halo.IntensityCat[0][1]), 1);
    }

    @Test
    public void startPlotsAllThreeColoursWithSetupDefaults() {
        assertEquals(3, halo.colMax);
        assertEquals(30f, halo.Exposure, 0);
        assertEquals(2f, halo.cL, 0);
        assertEquals(Math.toRadians(40), halo.ev, 1e-5);
        // The sweep takes 20001 steps, the same count that Nimpactparam is restored to further
        // down.
        assertEquals(0.5235988f / 20001, halo.dtheta, 0);
        for (int col = 0; col < 3; col++) {
            // A total above 1 shows that each colour was swept, not only colour 0.
            assertTrue("colour " + col, total(halo.IntensityCat[col][0]) > 1);
        }
        assertParhelionAtThetaPHmin();
    }

    @Test
    public void sweepSlidersRestartTheSweep() throws Exception {
        float thetaPHmin = halo.thetaPHmin;
        // A copy, since a later sweep may refill the same array in place.
        float[] sums = halo.IntensityCat[0][1].clone();

        halo.refrindex(1.5f);
        awaitSweep();
        // A higher refractive index raises the parhelion minimum by more than 0.1 rad.
        assertTrue(halo.thetaPHmin > thetaPHmin + 0.1f);
        assertParhelionAtThetaPHmin();
        halo.refrindex(1.31f);
        awaitSweep();

        halo.elevation(10);
        awaitSweep();
        // A lower elevation moves the minimum the other way.
        assertTrue(halo.thetaPHmin < thetaPHmin - 0.1f);
        assertParhelionAtThetaPHmin();
        halo.elevation(40);
        awaitSweep();
        assertEquals(thetaPHmin, halo.thetaPHmin, 1e-5);

        halo.Nimpactparam(10000);
        awaitSweep();
        // The category total is expected to scale with the step count: 10000 of 20001 steps gives
        // about half the sum.
        assertEquals(10000f / 20001, total(halo.IntensityCat[0][1]) / total(sums), 0.01);
        // Steps at 0°, 10° and 20°; the last leaves its factors. Face 3's beam, cos(theta)/2, leaves
        // through the opposite face (path 0, whose share path 10 reflects) or the face at 60° (path
        // 3). At a high index path 9's share of face 4 would turn negative at 0°.
        halo.Nimpactparam(3);
        // No wait between these three changes, so only the sweep after the last one is checked.
        halo.refrindex(1.8f);
        halo.elevation(0);
        awaitSweep();
        assertEquals(Math.cos(halo.theta) / 2, halo.GeometricFactors[0] + halo.GeometricFactors[3], 1e-6);
        assertEquals(halo.GeometricFactors[0], halo.GeometricFactors[10], 1e-6);
        for (int bin = 0; bin < 1000; bin++) {
            // Every bin of path 9 must stay non-negative at this high index and zero elevation.
            assertTrue(halo.Intensity[0][9][bin] >= 0);
        }
        halo.refrindex(1.31f);
        halo.elevation(40);
        // All three defaults are set back before a single wait.
        halo.Nimpactparam(20001);
        awaitSweep();

        // The peak bin of the snapshot taken at the defaults.
        int peak = peakBin(sums);
        halo.sourcewidth(5);
        awaitSweep();
        // A source width of 5 spreads the peak: that bin drops below half of its old sum, while
        // the bin 20 below it more than doubles.
        assertTrue(halo.IntensityCat[0][1][peak] < sums[peak] / 2);
        assertTrue(halo.IntensityCat[0][1][peak - 20] > 2 * sums[peak - 20]);
        halo.sourcewidth(0);
        awaitSweep();
    }

    @Test
    public void dispersionOffSweepsOneColour() throws Exception {
        // Marks bin 500 of colours 0 and 1 with -1, so the test can tell which colours the next
        // sweep rewrote.
        halo.IntensityCat[0][0][500] = -1;
        halo.IntensityCat[1][0][500] = -1;
        halo.Dispersion(false);
        awaitSweep();
        assertEquals(1, halo.colMax);
        assertTrue(halo.IntensityCat[0][0][500] > 0);
        // Colour 1 keeps its mark, because only one colour is swept.
        assertEquals(-1, halo.IntensityCat[1][0][500], 0);
        halo.Dispersion(true);
        awaitSweep();
        assertTrue(halo.IntensityCat[1][0][500] > 0);
    }

    @Test
    public void path132AddsCategory15AndCaScalesIt() throws Exception {
        // While path132 is off, category 15 stays empty, below 1e-8.
        assertTrue(total(halo.IntensityCat[0][15]) < 1e-8);
        halo.path132(true);
        awaitSweep();
        float sum132 = total(halo.IntensityCat[0][15]);
        assertTrue(sum132 > 1);
        halo.ca(0.2f);
        awaitSweep();
        // A ca of 0.2 must move the total by more than one percent.
        assertNotEquals(sum132, total(halo.IntensityCat[0][15]), sum132 / 100);
        halo.ca(1);
        // These rays enter through the basal face, so their angles hold the elevation whether or
        // not key 'i' corrects the side faces.
        halo.elevation(20);
        awaitSweep();
        float[] sums = halo.IntensityCat[0][15].clone();
        // postEvent delivers a press of 'i' (key code 73) to the sketch as if it had been typed.
        halo.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 73));
        awaitSweep();
        // Exact equality, with no tolerance at all.
        assertArrayEquals(sums, halo.IntensityCat[0][15], 0);
        halo.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 73));
        halo.elevation(40);
        awaitSweep();
        halo.path132(false);
        awaitSweep();
        assertTrue(total(halo.IntensityCat[0][15]) < 1e-8);
    }

    @Test
    public void displayControlsKeepTheSums() throws Exception {
        float[] sums = halo.IntensityCat[0][0].clone();
        // Taken on the log scale so that it can be compared after Log(true) is restored.
        float peak = halo.axisScale(halo.MaxInt / 10);
        halo.Log(false);
        assertEquals(halo.CSizey - halo.YOffset, halo.YOffsetV(), 0);
        // On the linear scale MaxInt maps to 500, and linscale 2 doubles that to 1000.
        assertEquals(500, halo.axisScale(halo.MaxInt), 0.01);
        halo.linscale(2);
        assertEquals(1000, halo.axisScale(halo.MaxInt), 0.01);
        halo.exposurescale(5);
        halo.Lines(true);
        assertEquals(halo.CSizey - 20, halo.LineLength, 0);
        halo.Obstruction(true);
        int first = halo.frameCount;
        // Waits only for frames, not for a sweep, because these display controls leave DrawStop
        // true, as asserted below.
        while (halo.frameCount < first + 4) {
            Thread.sleep(20);
        }
        assertEquals(12, halo.SumLine);
        assertEquals(5, halo.Exposure, 0);
        assertTrue(halo.DrawStop);
        // Changing the display leaves the stored sums unchanged bit for bit.
        assertArrayEquals(sums, halo.IntensityCat[0][0], 0);
        halo.Obstruction(false);
        halo.Lines(false);
        halo.exposurescale(30);
        halo.linscale(1);
        halo.Log(true);
        assertEquals(15, halo.LineLength, 0);
        assertEquals(peak, halo.axisScale(halo.MaxInt / 10), 0.01);
    }

    @Test
    public void exportButtonWritesColourZero() throws Exception {
        Path folder = Files.createTempDirectory("halo");
        String sketchPath = halo.sketchPath;
        // The export writes under sketchPath, so it is pointed at a temporary folder and put back
        // afterwards.
        halo.sketchPath = folder.toString();
        // A left click at (50, 100) reaches the controllers registered with the sketch, which the
        // test expects to hit the export button.
        halo.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 50, 100, PApplet.LEFT, 1));
        awaitSweep();
        halo.sketchPath = sketchPath;
        List<String> rows = Files.readAllLines(folder.resolve("PHC_intensity.txt"));
        assertEquals(1000, rows.size());
        for (int bin = 0; bin < 1000; bin++) {
            String[] values = rows.get(bin).split(",");
            // Each row holds 17 category values and two more columns; in row 500 those two give
            // one angle in radians and in degrees.
            assertEquals(19, values.length);
            for (int cat = 0; cat < 17; cat++) {
                assertEquals(halo.IntensityCat[0][cat][bin], Float.parseFloat(values[cat]), 0);
            }
        }
        assertTrue(rows.get(500).endsWith(",1.5707964,90.0"));

        // Never started, and its sketchPath names a folder that does not exist, so saving fails
        // and Export is expected to print the message instead.
        Halo unsaved = new Halo();
        unsaved.sketchPath = folder.resolve("missing").toString();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            unsaved.Export(1);
        }
        finally {
            // Standard output is restored even if Export throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Couldnt Save Array To File"));
    }

    @Test
    public void keyITogglesTheIncidenceCorrection() throws Exception {
        float[] sums = halo.IntensityCat[0][11].clone();
        halo.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 73));
        awaitSweep();
        // The correction starts on, so the first press turns it off.
        assertFalse(halo.ToggleI);
        // The outer reflections (category 11) lose the elevation in their incidence angles.
        assertNotEquals(total(sums), total(halo.IntensityCat[0][11]), total(sums) / 20);
        halo.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'i', 73));
        awaitSweep();
        assertTrue(halo.ToggleI);
        // The second press must bring the total back to within 0.1 percent.
        assertEquals(total(sums), total(halo.IntensityCat[0][11]), total(sums) / 1000);
    }

    @Test
    public void anglesFoldIntoZeroToPi() {
        Halo rules = new Halo();
        // k 1: pi + 2 asin(1.49/sqrt 28) passes pi and folds back; k 3 only wraps by 2pi.
        assertEquals(2 * Math.PI - Math.PI - 2 * Math.asin(1.49 / Math.sqrt(28)), rules.RoundTripAngle(1, 1.49f), 1e-5);
        assertEquals(7 * Math.PI / 3 - 2 * Math.PI + 2 * Math.asin(1.49 / Math.sqrt(148)), rules.RoundTripAngle(3, 1.49f), 1e-5);

        // One value per case: negative, between pi and 2pi, already in range, and above 2pi.
        rules.DeflectionAngles[0] = -0.5f;
        rules.DeflectionAngles[1] = 3.5f;
        rules.DeflectionAngles[2] = 1.0f;
        rules.DeflectionAngles[3] = 7.0f;
        rules.DeflectionAngleReflection();
        // -0.5 folds to 0.5, 3.5 to 2pi - 3.5 (about 2.78), 1.0 stays, and 7.0 wraps to about
        // 0.717.
        assertEquals(0.5f, rules.DeflectionAngles[0], 0);
        assertEquals(2 * Math.PI - 3.5, rules.DeflectionAngles[1], 1e-6);
        assertEquals(1.0f, rules.DeflectionAngles[2], 0);
        assertEquals(7.0 - 2 * Math.PI, rules.DeflectionAngles[3], 1e-6);
    }

    @Test
    public void getAnglesGivesTheParhelionMinimum() {
        Halo rules = new Halo();
        rules.nc = 1.31f;
        // The minimum follows the argument 1.49 rather than nc: 2 asin(0.745) - pi/3 is about
        // 0.634 rad, so theta90PHmax is about 1.460.
        rules.getAngles(1.49f);
        assertEquals(2 * Math.asin(0.745) - Math.PI / 3, rules.thetaPHmin, 1e-5);
        assertEquals(2 * Math.PI / 3 - rules.thetaPHmin, rules.theta90PHmax, 1e-5);
        assertEquals(rules.RoundTripAngle(4, 1.49f), rules.RoundTripThetai[4], 0);
    }

    @Test
    public void areasOfPolygonsAndThe132Entrances() {
        Halo rules = new Halo();
        float[] x = {0, 2, 2, 0};
        float[] y = {0, 0, 1, 1};
        for (int vertex = 0; vertex < 4; vertex++) {
            rules.VerticesX[vertex] = x[vertex];
            rules.VerticesY[vertex] = y[vertex];
        }
        // The shoelace area is signed: the 2 by 1 rectangle taken counter-clockwise gives 2, and
        // the same corners reversed give -2.
        assertEquals(2, rules.PolygonArea(4), 0);
        for (int vertex = 0; vertex < 4; vertex++) {
            rules.VerticesX[vertex] = x[3 - vertex];
            rules.VerticesY[vertex] = y[3 - vertex];
        }
        assertEquals(-2, rules.PolygonArea(4), 0);

        // A long prism at theta 0: the three regions tile the hexagon, two triangles of sqrt3/4
        // beside a sqrt3 rectangle.
        rules.ev = (float) Math.toRadians(40);
        rules.pis(100, 0, 1.31f);
        assertEquals(Math.sqrt(3) / 4, rules.Areas[0], 1e-5);
        assertEquals(Math.sqrt(3), rules.Areas[1], 1e-5);
        // Together they make 3 sqrt3 / 2, the area of a regular hexagon of unit side.
        assertEquals(Math.sqrt(3) / 4, rules.Areas[2], 1e-5);
        // A short prism: a strip of width ca/tan(ep) along the unit side between corners 6 and 1.
        rules.pis(0.001f, 0, 1.31f);
        assertEquals(0.001 / Math.tan(rules.ep), rules.Areas[1], 1e-6);
    }
}

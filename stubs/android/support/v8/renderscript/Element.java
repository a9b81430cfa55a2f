// Stand-in for the support library's android.support.v8.renderscript.Element (the one kind used: 8-bit ARGB pixels).
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}

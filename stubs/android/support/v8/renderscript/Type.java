// Stand-in for the support library's android.support.v8.renderscript.Type: a 2D size.
package android.support.v8.renderscript;

public class Type {

    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

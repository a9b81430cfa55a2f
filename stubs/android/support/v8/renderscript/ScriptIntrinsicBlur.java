// Stand-in for the support library's android.support.v8.renderscript.ScriptIntrinsicBlur: a Gaussian blur in plain Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is kept in this stub, unlike the support library, which throws
     * RSIllegalArgumentException for a radius not above 0 or above 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void destroy() {
        input = null;
    }

    /** Blurs the input into out: one horizontal and one vertical pass of a Gaussian kernel (sigma as RenderScript's). */
    public void forEach(Allocation out) {
        final int w = input.type.width, h = input.type.height, r = (int) Math.ceil(radius);
        final double sigma = 0.4 * radius + 0.6;
        final double[] kernel = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        final int[] tmp = new int[w * h];
        pass(input.pixels, tmp, w, h, kernel, 1, 0);
        pass(tmp, out.pixels, w, h, kernel, 0, 1);
    }

    private static void pass(int[] src, int[] dst, int w, int h, double[] kernel, int dx, int dy) {
        final int r = kernel.length / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    final int sx = Math.min(w - 1, Math.max(0, x + k * dx));
                    final int sy = Math.min(h - 1, Math.max(0, y + k * dy));
                    final int c = src[sy * w + sx];
                    final double f = kernel[k + r];
                    a += f * (c >>> 24);
                    red += f * ((c >> 16) & 0xff);
                    g += f * ((c >> 8) & 0xff);
                    b += f * (c & 0xff);
                }
                dst[y * w + x] = ((int) Math.round(a) << 24) | ((int) Math.round(red) << 16)
                        | ((int) Math.round(g) << 8) | (int) Math.round(b);
            }
        }
    }
}

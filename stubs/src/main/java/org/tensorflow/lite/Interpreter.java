// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite), whose native runtime cannot load under
// Robolectric. It does not run networks: it reads the app's placeholder model files (plain text) and scores colours.
//
// Rule: the input is H×W×3 UINT8 RGB pixels; m is their mean colour. The model lists reference colours, each for one
// output (or for none, "-"). Each reference j weighs w_j = exp(-|m - c_j| / temperature) (Euclidean RGB distance),
// and output i = (sum of w_j of its references) / (sum of all w_j), quantized to UINT8 as round(p / scale) + zeroPoint,
// clamped to 0..255.
//
// Model file (UTF-8 text; "#" starts a comment line):
//   salidas N  |  temperatura T  |  escala S  |  cero Z      then one line per reference:  output R G B [name]
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Interpreter {

    public static class Options {
        /** The stand-in runs on the caller's thread; the count is accepted and not used. */
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    private int outputs;
    private float temperature = 1f;
    private final Tensor output;
    private final List<int[]> references = new ArrayList<>(); // {output or -1, R, G, B}
    private volatile boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        float scale = 1f / 256;
        int zeroPoint = 0;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty() || t[0].startsWith("#")) continue;
            switch (t[0]) {
                case "salidas": outputs = Integer.parseInt(t[1]); break;
                case "temperatura": temperature = Float.parseFloat(t[1]); break;
                case "escala": scale = Float.parseFloat(t[1]); break;
                case "cero": zeroPoint = Integer.parseInt(t[1]); break;
                default: references.add(new int[] {t[0].equals("-") ? -1 : Integer.parseInt(t[0]),
                        Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])});
            }
        }
        output = new Tensor(new Tensor.QuantizationParams(scale, zeroPoint));
    }

    /** Reads the pixels of {@code input} (not moving its position) and puts one UINT8 per output into {@code output}. */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("The Interpreter has already been closed.");
        ByteBuffer pixels = ((ByteBuffer) input).duplicate();
        long[] sum = new long[3];
        int n = pixels.remaining() / 3;
        for (int i = 0; i < n * 3; i++) sum[i % 3] += pixels.get() & 0xFF;
        double[] score = new double[outputs];
        double total = 0;
        for (int[] r : references) {
            double d = Math.sqrt(sq(sum[0] / (double) n - r[1]) + sq(sum[1] / (double) n - r[2]) + sq(sum[2] / (double) n - r[3]));
            double w = Math.exp(-d / temperature);
            total += w;
            if (r[0] >= 0) score[r[0]] += w;
        }
        Tensor.QuantizationParams qp = this.output.quantizationParams();
        ByteBuffer out = (ByteBuffer) output;
        for (double s : score) {
            long q = Math.round(s / total / qp.getScale()) + qp.getZeroPoint();
            out.put((byte) Math.max(0, Math.min(255, q)));
        }
    }

    public Tensor getOutputTensor(int outputIndex) {
        return output;
    }

    /** Frees the model; a closed interpreter refuses to run. */
    public void close() {
        closed = true;
    }

    private static double sq(double x) {
        return x * x;
    }
}

// Stand-in for TensorFlow Lite's Tensor (org.tensorflow:tensorflow-lite): only the output's quantization, which the
// Interpreter stand-in reads from the placeholder model.
package org.tensorflow.lite;

public final class Tensor {

    public static final class QuantizationParams {
        private final float scale;
        private final int zeroPoint;

        public QuantizationParams(float scale, int zeroPoint) {
            this.scale = scale;
            this.zeroPoint = zeroPoint;
        }

        public float getScale() {
            return scale;
        }

        public int getZeroPoint() {
            return zeroPoint;
        }
    }

    private final QuantizationParams quantization;

    Tensor(QuantizationParams quantization) {
        this.quantization = quantization;
    }

    public QuantizationParams quantizationParams() {
        return quantization;
    }
}

precision mediump float;
uniform float uAlpha;
varying vec4 vColor;

// A round dot.
void main() {
    float inside = 1.0 - step(0.5, length(gl_PointCoord - vec2(0.5)));
    gl_FragColor = vec4(vColor.rgb, vColor.a * uAlpha * inside);
}

precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

// The texture, premultiplied, at uAlpha.
void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;
}

precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoord;

// The texture as it is, transparent where it is.
void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord);
}

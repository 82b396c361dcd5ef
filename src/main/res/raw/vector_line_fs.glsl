precision mediump float;
uniform sampler2D uTexture;
uniform vec2 uTouchPosInVS;
uniform float uAlpha;
uniform float uMaxRadius;
varying vec2 vTexCoord;
varying vec2 vWorld;

// The ring line image, cut off beyond uMaxRadius from the touch point.
void main() {
    float inside = step(distance(vWorld, uTouchPosInVS), uMaxRadius);
    gl_FragColor = texture2D(uTexture, vTexCoord) * (uAlpha * inside);
}

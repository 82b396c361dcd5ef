precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uColor;
uniform vec2 uTouchPosInVS;
uniform float uAlpha;
uniform float uMinRadius;
uniform float uMaskingBoundary;
varying vec2 vTexCoord;
varying vec2 vWorld;

// The tab line's shape in uColor, shown only between uMinRadius and uMaskingBoundary from the
// touch point.
void main() {
    float d = distance(vWorld, uTouchPosInVS);
    float shown = step(uMinRadius, d) * step(d, uMaskingBoundary);
    gl_FragColor = vec4(uColor.rgb, texture2D(uTexture, vTexCoord).a * uColor.a * uAlpha * shown);
}

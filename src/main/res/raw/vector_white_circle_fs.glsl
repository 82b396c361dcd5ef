precision mediump float;
uniform vec3 uColor;
uniform vec3 uSpaceInfo;
uniform float uAlpha;
uniform float uRadius;
uniform float uInnerRadius;
varying vec2 vPosition;

// A glow, strongest at uInnerRadius and gone at uRadius.
void main() {
    float width = max(uRadius - uInnerRadius, 0.002 * uSpaceInfo.x);
    float t = clamp((length(vPosition) - uInnerRadius) / width, 0.0, 1.0);
    gl_FragColor = vec4(uColor, uAlpha * (1.0 - t));
}

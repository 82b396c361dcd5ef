precision mediump float;
uniform vec4 uColor;
uniform vec3 uSpaceInfo;
uniform vec2 uTouchPosInVS;
uniform float uAlpha;
uniform float uRadius;
uniform float uMinRadius;
uniform float uBandWidth;
varying vec2 vPosition;

// A circle line uBandWidth wide at uRadius around the touch point, fading in as it grows to
// uMinRadius.
void main() {
    float edge = 0.002 * uSpaceInfo.x;
    float offset = abs(distance(vPosition, uTouchPosInVS) - uRadius);
    float line = 1.0 - smoothstep(0.5 * uBandWidth, 0.5 * uBandWidth + edge, offset);
    float grown = smoothstep(0.0, uMinRadius, uRadius);
    gl_FragColor = vec4(uColor.rgb, uColor.a * uAlpha * line * grown);
}

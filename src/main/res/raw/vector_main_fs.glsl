precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uColor;
uniform vec3 uSpaceInfo;
uniform vec2 uTouchPosInVS;
uniform float uAlpha;
uniform float uAlphaBG;
uniform float uRadius;
uniform float uInnerRadius;
uniform float uBoundaryRadius;
varying vec2 vTexCoord;
varying vec2 vPosition;

// The lock screen image at uAlphaBG, cut away inside uInnerRadius around the touch point, with a
// band of uColor out to uRadius, half as strong past the boundary.
void main() {
    float edge = 0.004 * uSpaceInfo.x;
    float d = distance(vPosition, uTouchPosInVS);
    float outside = smoothstep(uInnerRadius - edge, uInnerRadius, d);
    float band = outside * (1.0 - smoothstep(uRadius - edge, uRadius, d));
    band *= uColor.a * uAlpha * (d > uBoundaryRadius ? 0.5 : 1.0);
    vec4 image = texture2D(uTexture, vTexCoord) * (outside * uAlphaBG);
    gl_FragColor = vec4(mix(image.rgb, uColor.rgb, band), max(image.a, band));
}

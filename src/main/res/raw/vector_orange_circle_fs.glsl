precision mediump float;
uniform vec3 uColor;
uniform vec3 uSpaceInfo;
uniform float uAlpha;
uniform float uRadius;
uniform float uInnerRadius;
varying vec2 vPosition;

// A solid band from uInnerRadius to uRadius, its outer edge softened over the strip's last eighth.
void main() {
    float edge = 0.002 * uSpaceInfo.x;
    float d = length(vPosition);
    float soft = edge + (uRadius - uInnerRadius) / 8.0;
    float a = smoothstep(uInnerRadius, uInnerRadius + edge, d) * (1.0 - smoothstep(uRadius, uRadius + soft, d));
    gl_FragColor = vec4(uColor, uAlpha * a);
}

uniform mat4 uMVPMatrix;
uniform vec4 uSrcColor;
uniform vec4 uDstColor;
attribute vec4 aPosition;
// x: group (0 inner, 1 outer), y: point size in pixels, z: the particle's 0..1 phase.
attribute vec3 aUser;
varying vec4 vColor;

// Outer particles turn from uSrcColor to uDstColor over their phase; size 0 is not drawn.
void main() {
    vColor = mix(uSrcColor, uDstColor, aUser.x * aUser.z);
    vColor.a *= step(0.5, aUser.y);
    gl_PointSize = aUser.y;
    gl_Position = uMVPMatrix * aPosition;
}

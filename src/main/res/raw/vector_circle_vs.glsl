uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
varying vec2 vPosition;

// vPosition is relative to the model: the arc's centre, or the surface's for the unmoved tab circle mesh.
void main() {
    vPosition = aPosition.xy;
    gl_Position = uMVPMatrix * aPosition;
}

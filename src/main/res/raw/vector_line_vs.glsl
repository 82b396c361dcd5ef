uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vWorld;

void main() {
    vTexCoord = aTexCoord;
    vWorld = (uModelMatrix * aPosition).xy;
    gl_Position = uMVPMatrix * aPosition;
}

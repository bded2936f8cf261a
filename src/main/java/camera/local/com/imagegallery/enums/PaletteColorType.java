/*
 * Lists the six Palette swatch kinds a gallery background color can be picked from.
 */
package camera.local.com.imagegallery.enums;

public enum PaletteColorType {
    VIBRANT, LIGHT_VIBRANT, DARK_VIBRANT, MUTED, LIGHT_MUTED, DARK_MUTED
}

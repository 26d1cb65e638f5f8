/*
 * Lists surface pixel formats with integer codes that intValue hands to native code. YV12's code
 * is far outside the small sequential range, so callers must pass intValue rather than ordinal().
 */
package com.ixrono.wrapper;

public enum MMSSurfacePixelFormat {
    HAL_PIXEL_FORMAT_RGBA_8888(0x00000001),
    HAL_PIXEL_FORMAT_RGBX_8888(0x00000002),
    HAL_PIXEL_FORMAT_RGB_888(0x00000003),
    HAL_PIXEL_FORMAT_RGB_565(0x00000004),
    HAL_PIXEL_FORMAT_BGRA_8888(0x00000005),
    HAL_PIXEL_FORMAT_RGBA_5551(0x00000006),
    HAL_PIXEL_FORMAT_RGBA_4444(0x00000007),
    HAL_PIXEL_FORMAT_YV12(0x32315659),
    HAL_PIXEL_FORMAT_RAW_SENSOR(0x00000020),
    HAL_PIXEL_FORMAT_BLOB(0x00000021),
    HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED(0x00000022),
    HAL_PIXEL_FORMAT_YCbCr_422_SP(0x10),   //NV16:
    HAL_PIXEL_FORMAT_YCrCb_420_SP(0x11),   //NV21
    HAL_PIXEL_FORMAT_YCbCr_422_I(0x14); //YUY2
    /**
     * The extra semicolon after the constants is an empty declaration and has no effect.
     */
    ;

    private final int index;

    MMSSurfacePixelFormat(int Index) {
        index = Index;
    }

    public int intValue() {
        return this.index;
    }
}

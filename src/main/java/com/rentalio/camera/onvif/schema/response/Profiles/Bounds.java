/*
 * Maps a rectangle from four attributes, all of them required. For example, x 0, y 0, width 1920
 * and height 1080 fill the four Integers, and leaving out any one attribute fails the read.
 */
package com.rentalio.camera.onvif.schema.response.Profiles;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Bounds", strict = false)
public class Bounds {
    @Attribute(name = "height")
    public Integer height;

    @Attribute(name = "width")
    public Integer width;

    @Attribute(name = "x")
    public Integer x;

    @Attribute(name = "y")
    public Integer y;
}

package com.obraren.customphoto;

/**
 * The photo page of show_v3: takes a photo with the given title into the cache's images folder
 * and answers it, as pp_camera does without an image to crop.
 */
public class pp_camera_v3 extends pp_camera {
}

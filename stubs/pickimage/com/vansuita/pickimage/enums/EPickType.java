package com.vansuita.pickimage.enums;

/**
 * STAND-IN for the PickImage library, which is not served here (see stubs/pickimage): the
 * sources a picker can offer.
 */
public enum EPickType {
    CAMERA, GALLERY
}

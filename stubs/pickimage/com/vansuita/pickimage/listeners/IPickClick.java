package com.vansuita.pickimage.listeners;

/**
 * STAND-IN for the PickImage library, which is not served here (see stubs/pickimage): told which
 * source the user chose; the app then takes the photo itself.
 */
public interface IPickClick {
    void onGalleryClick();

    void onCameraClick();
}

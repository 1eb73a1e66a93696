package com.vansuita.pickimage.bundle;

import com.vansuita.pickimage.enums.EPickType;

/**
 * STAND-IN for the PickImage library, which is not served here (see stubs/pickimage): what a
 * picker offers.
 */
public class PickSetup {

    private EPickType[] pickTypes = {EPickType.CAMERA, EPickType.GALLERY};

    public PickSetup setPickTypes(EPickType... pickTypes) {
        this.pickTypes = pickTypes;
        return this;
    }

    public EPickType[] getPickTypes() {
        return pickTypes;
    }
}

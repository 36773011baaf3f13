package com.tallario.smartlock.widget.scaleimage.decoder;

/**
 * A factory used to generate new decoder instances on demand.
 */
public interface DecoderFactory<T> {

    /**
     * Make a new instance of a decoder of type {@code T}.
     */
    T make() throws IllegalAccessException, InstantiationException;

}

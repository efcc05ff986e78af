package com.seltetra.radios.de.elsalvador;

/** How a station's tracks are played: streamed from the network as they are read. */
public enum PlayerType {
    STREAM
}

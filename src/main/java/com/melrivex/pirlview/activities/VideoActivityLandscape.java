package com.melrivex.pirlview.activities;

/**
 * Concrete subclass with no added behaviour, so the abstract video player can be started.
 */
public class VideoActivityLandscape extends VideoActivity {

}

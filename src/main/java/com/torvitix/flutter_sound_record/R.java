package com.torvitix.flutter_sound_record;

public final class R {}

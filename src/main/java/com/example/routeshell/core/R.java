package com.example.routeshell.core;

public final class R {
    private R() {}
}

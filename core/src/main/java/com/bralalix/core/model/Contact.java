package com.bralalix.core.model;

/** A person who sent or received messages. */
public record Contact(String name, String handle, Platform platform) {}

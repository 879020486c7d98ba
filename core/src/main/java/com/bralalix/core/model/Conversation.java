package com.bralalix.core.model;

/** One chat thread: a stable id, the title shown for it and the platform it came from. */
public record Conversation(String id, String title, Platform platform) {}

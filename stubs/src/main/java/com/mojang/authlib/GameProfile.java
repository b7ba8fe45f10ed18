package com.mojang.authlib;

/** Stand-in for Mojang's authlib GameProfile: a player name. */
public record GameProfile(String name) {
}

package com.netease.rpmms.im.service;

/**
 * A server's answer to a transaction's phase.
 */
public class Packet {
}

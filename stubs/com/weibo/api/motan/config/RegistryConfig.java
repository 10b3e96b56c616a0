package com.weibo.api.motan.config;

/**
 * Stand-in for the RPC framework's registry settings; the RPC framework is not rebuilt, so a
 * registry bean only names where services would be found.
 */
public class RegistryConfig {
}

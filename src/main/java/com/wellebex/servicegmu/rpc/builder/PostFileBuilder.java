package com.wellebex.servicegmu.rpc.builder;

/**
 * POST一个文件：没有前后缀的流请求
 */
public class PostFileBuilder extends PostStreamBuilder {

    public PostFileBuilder() {
        // Empty strings rather than null. Chained prefix() or endfix() calls can still replace
        // them.
        prefix("");
        endfix("");
    }
}

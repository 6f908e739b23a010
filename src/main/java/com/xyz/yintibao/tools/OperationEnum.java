package com.xyz.yintibao.tools;

/**
 * The image operations' common type; the module that runs them implements it.
 */
public interface OperationEnum {
}

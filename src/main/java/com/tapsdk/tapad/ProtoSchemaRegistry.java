/*
 * Holds two message factories created when the class loads: the lite one always, and the full one
 * only if NewInstanceSchemaFull can be loaded and instantiated by reflection, otherwise null.
 */
package com.tapsdk.tapad;

public final class ProtoSchemaRegistry {
  public static final MessageFactory fullSchema = loadSchemaByReflection();
  public static final LiteMessageFactory liteSchema = new LiteMessageFactory();

  private static MessageFactory loadSchemaByReflection() {
    try {
      // 完整版实现不存在时为 null
      Class<?> clazz = Class.forName("com.tapsdk.tapad.protobuf.NewInstanceSchemaFull");
      return (MessageFactory) clazz.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}

/*
 * Stand-in for JRebel's native agent (lib/libjrebel64.so next to jrebel.jar), which the plug-in hands to
 * the JVMs it starts as -agentpath. It loads and does nothing.
 */
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  return JNI_OK;
}

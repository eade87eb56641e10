/*
 * Stand-in for the Windows .NET device bridges (JNIDotNetBridge*.dll, JNIMagtekExcellaCheckScanner.dll):
 * one library exporting every native method the service declares, each forwarding to the Java
 * stand-in stubs.DeviceBridgeStandIn, which builds the device's answer. build.sh compiles it for
 * this machine and installs it under each bridge's resource name.
 */
#include <jni.h>

static jint forward_register(JNIEnv *env, jobject bridge, jstring path, jboolean log)
{
	jclass standin = (*env)->FindClass(env, "stubs/DeviceBridgeStandIn");
	if (standin == NULL)
		return -1;
	jmethodID m = (*env)->GetStaticMethodID(env, standin, "register", "(Ljava/lang/Object;Ljava/lang/String;Z)I");
	return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, standin, m, bridge, path, log);
}

static jobject forward_submit(JNIEnv *env, jobject bridge, jobject request)
{
	jclass standin = (*env)->FindClass(env, "stubs/DeviceBridgeStandIn");
	if (standin == NULL)
		return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, standin, "submit", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, standin, m, bridge, request);
}

#define PIN_PAD(CLASS) \
	JNIEXPORT jint JNICALL Java_com_alrorel_serialinterface_processor_payment_apdinterface_##CLASS##_registerAssemblyHandler( \
			JNIEnv *env, jobject self, jstring path, jboolean log) { return forward_register(env, self, path, log); } \
	JNIEXPORT jobject JNICALL Java_com_alrorel_serialinterface_processor_payment_apdinterface_##CLASS##_submitTransaction( \
			JNIEnv *env, jobject self, jobject request) { return forward_submit(env, self, request); }

PIN_PAD(APDEMVElavonImpl)
PIN_PAD(APDMonerisEMVImpl)
PIN_PAD(APDPaymentTechEMVImpl)
PIN_PAD(APDEMVPaxImpl)
PIN_PAD(APDEMVPaxTCPIPImpl)
PIN_PAD(APDEMVDataCapCAImpl)
PIN_PAD(APDEMVDataCapUSImpl)
PIN_PAD(APDMonerisCloudImpl)
PIN_PAD(APDEMVOpenEdgeImpl)
PIN_PAD(APDEMVUpaImpl)
PIN_PAD(APDEMVUpaV2Impl)
PIN_PAD(APDMonerisGoImpl)

JNIEXPORT jint JNICALL Java_com_alrorel_serialinterface_processor_securewallet_SecureWalletProcessor_registerAssemblyHandler(
		JNIEnv *env, jobject self, jstring path, jboolean log)
{
	return forward_register(env, self, path, log);
}

JNIEXPORT jobject JNICALL Java_com_alrorel_serialinterface_processor_securewallet_SecureWalletProcessor_submitRequest(
		JNIEnv *env, jobject self, jobject request)
{
	return forward_submit(env, self, request);
}

JNIEXPORT jint JNICALL Java_com_alrorel_serialinterface_processor_scancheckdevice_MagtekExcellaSTXProcessor_registerAssemblyHandler(
		JNIEnv *env, jobject self, jstring path, jboolean log, jstring device_list_file, jboolean library_log)
{
	return forward_register(env, self, path, log);
}

JNIEXPORT jobject JNICALL Java_com_alrorel_serialinterface_processor_scancheckdevice_MagtekExcellaSTXProcessor_submitRequest(
		JNIEnv *env, jobject self, jobject request)
{
	return forward_submit(env, self, request);
}

/*
 * Stand-in for the OpenCV native library (opencv_java343.dll) as the thermal device processor uses
 * it, with a pretend thermal camera behind it. Only the native methods the processor reaches are
 * here. The system property thermal.camera ("<index>:<degrees Fahrenheit>", for example
 * "2:98.6") connects the camera as capture device 700 + index; without it no camera is connected.
 * The camera takes a 240x321 frame size, any other opened device stays at 640x480, and row 320 of
 * the camera's frame encodes the temperature the way the processor reads it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int rows, cols; unsigned char *data; } Mat;
typedef struct { int opened, thermal; double width, height, fahrenheit; } Capture;

/* Reads thermal.camera; answers the camera's device number (700 + index) or -1. */
static int camera(JNIEnv *env, double *fahrenheit)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "thermal.camera"));
	if (value == NULL)
		return -1;
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	int index = atoi(text);
	const char *colon = strchr(text, ':');
	*fahrenheit = colon ? atof(colon + 1) : 98.6;
	(*env)->ReleaseStringUTFChars(env, value, text);
	return 700 + index;
}

JNIEXPORT jlong JNICALL Java_org_opencv_videoio_VideoCapture_VideoCapture_12(JNIEnv *env, jclass c, jint device)
{
	Capture *cap = calloc(1, sizeof(Capture));
	double fahrenheit = 0;
	int thermal = camera(env, &fahrenheit);
	/* Devices 700 and 701 stand for ordinary cameras, and the thermal camera is the one set. */
	cap->opened = device == thermal || device == 700 || device == 701;
	cap->thermal = device == thermal;
	cap->fahrenheit = fahrenheit;
	cap->width = 640;
	cap->height = 480;
	return (jlong) (intptr_t) cap;
}

JNIEXPORT jboolean JNICALL Java_org_opencv_videoio_VideoCapture_isOpened_10(JNIEnv *env, jclass c, jlong self)
{
	return ((Capture *) (intptr_t) self)->opened;
}

JNIEXPORT jboolean JNICALL Java_org_opencv_videoio_VideoCapture_set_10(JNIEnv *env, jclass c, jlong self, jint property, jdouble value)
{
	Capture *cap = (Capture *) (intptr_t) self;
	if (!cap->thermal)
		return JNI_FALSE;
	if (property == 3)	/* CAP_PROP_FRAME_WIDTH */
		cap->width = value;
	else if (property == 4)	/* CAP_PROP_FRAME_HEIGHT */
		cap->height = value;
	return JNI_TRUE;
}

JNIEXPORT jdouble JNICALL Java_org_opencv_videoio_VideoCapture_get_10(JNIEnv *env, jclass c, jlong self, jint property)
{
	Capture *cap = (Capture *) (intptr_t) self;
	return property == 3 ? cap->width : property == 4 ? cap->height : 0;
}

JNIEXPORT jboolean JNICALL Java_org_opencv_videoio_VideoCapture_read_10(JNIEnv *env, jclass c, jlong self, jlong image)
{
	Capture *cap = (Capture *) (intptr_t) self;
	Mat *mat = (Mat *) (intptr_t) image;
	if (!cap->opened)
		return JNI_FALSE;
	mat->rows = (int) cap->height;
	mat->cols = (int) cap->width;
	free(mat->data);
	mat->data = calloc((size_t) mat->rows * mat->cols, 1);
	if (cap->thermal && mat->rows > 320 && mat->cols > 2) {
		/* The processor reads 103 + (byte1 - 137) * 0.0875 degrees Fahrenheit. */
		int t1 = (int) (137 + (cap->fahrenheit - 103) / 0.0875 + 0.5);
		mat->data[320 * mat->cols + 1] = (unsigned char) (t1 < 0 ? 0 : t1 > 254 ? 254 : t1);
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_opencv_videoio_VideoCapture_release_10(JNIEnv *env, jclass c, jlong self)
{
	((Capture *) (intptr_t) self)->opened = 0;
}

JNIEXPORT void JNICALL Java_org_opencv_videoio_VideoCapture_delete(JNIEnv *env, jclass c, jlong self)
{
	free((Capture *) (intptr_t) self);
}

JNIEXPORT jlong JNICALL Java_org_opencv_core_Mat_n_1Mat__(JNIEnv *env, jclass c)
{
	return (jlong) (intptr_t) calloc(1, sizeof(Mat));
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1rows(JNIEnv *env, jclass c, jlong self)
{
	return ((Mat *) (intptr_t) self)->rows;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1cols(JNIEnv *env, jclass c, jlong self)
{
	return ((Mat *) (intptr_t) self)->cols;
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_n_1type(JNIEnv *env, jclass c, jlong self)
{
	return 0;	/* CV_8UC1 */
}

JNIEXPORT jint JNICALL Java_org_opencv_core_Mat_nGetB(JNIEnv *env, jclass c, jlong self, jint row, jint col, jint count, jbyteArray data)
{
	Mat *mat = (Mat *) (intptr_t) self;
	long start = (long) row * mat->cols + col, size = (long) mat->rows * mat->cols;
	if (mat->data == NULL || start >= size)
		return 0;
	int n = count < size - start ? count : (int) (size - start);
	(*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) mat->data + start);
	return n;
}

JNIEXPORT void JNICALL Java_org_opencv_core_Mat_n_1delete(JNIEnv *env, jclass c, jlong self)
{
	Mat *mat = (Mat *) (intptr_t) self;
	free(mat->data);
	free(mat);
}

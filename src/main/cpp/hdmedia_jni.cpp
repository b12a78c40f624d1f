// The native half of hd.hdmedia.HDVideoCodec: packs an encoded frame into an HDVideoFrame message
// and reads the frame bytes back out of one.
#include <jni.h>

#include <string>

#include "hdmedia.pb.h"

static std::string toString(JNIEnv *env, jstring value)
{
    if (value == nullptr)
        return std::string();
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

static std::string toBytes(JNIEnv *env, jbyteArray value)
{
    if (value == nullptr)
        return std::string();
    std::string result(env->GetArrayLength(value), '\0');
    env->GetByteArrayRegion(value, 0, (jsize) result.size(), reinterpret_cast<jbyte *>(&result[0]));
    return result;
}

static jbyteArray toArray(JNIEnv *env, const std::string &bytes)
{
    jbyteArray result = env->NewByteArray((jsize) bytes.size());
    if (result != nullptr)
        env->SetByteArrayRegion(result, 0, (jsize) bytes.size(), reinterpret_cast<const jbyte *>(bytes.data()));
    return result;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_hd_hdmedia_HDVideoCodec_putIntoProto(JNIEnv *env, jobject, jbyteArray data, jlong timeStamp,
        jstring userId, jstring roomId, jlong index, jlong startTime, jboolean keyFrame)
{
    hdmedia::HDVideoFrame frame;
    frame.set_data(toBytes(env, data));
    frame.set_time_stamp(timeStamp);
    frame.set_user_id(toString(env, userId));
    frame.set_room_id(toString(env, roomId));
    frame.set_index(index);
    frame.set_start_time(startTime);
    frame.set_key_frame(keyFrame == JNI_TRUE);
    return toArray(env, frame.SerializeAsString());
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_hd_hdmedia_HDVideoCodec_getFromProto(JNIEnv *env, jobject, jbyteArray data)
{
    hdmedia::HDVideoFrame frame;
    if (data == nullptr || !frame.ParseFromString(toBytes(env, data)))
        return nullptr;
    return toArray(env, frame.data());
}

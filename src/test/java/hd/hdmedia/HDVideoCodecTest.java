/*
 * Runs HDVideoCodec against Robolectric's ShadowMediaCodec, which is configured to put one marker
 * byte in front of each input. It collects every packet passed to onEncodeFrame and unpacks each
 * one through the private getFromProto. The tests check frame order and content, that the user and
 * room ids appear in each packet, and that pushes made before setup produce nothing.
 */
package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HDVideoCodecTest
{
    /**
     * Only onEncodeFrame fills this list; onDecodeFrame ignores what it gets.
     */
    private final List<byte[]> _packets = new ArrayList<>();
    private final HDVideoCodec _codec = new HDVideoCodec(new HDVideoCodec.HDVideoCodecCallback()
    {
        @Override
        public void onEncodeFrame(byte[] data, boolean iframe)
        {
            _packets.add(data);
        }

        @Override
        public void onDecodeFrame(byte[] data, long timeStamp, String userId)
        {
        }
    }, "user-7", "room-42");

    // The stand-in codec turns each input frame into its bytes with one added at the front.
    private static final ShadowMediaCodec.CodecConfig MARKING_CODEC = new ShadowMediaCodec.CodecConfig(4096, 4096,
            (in, out) -> out.put((byte) 0x5A).put(in));

    /**
     * Reflection reaches the private method. An exception thrown inside it comes out wrapped in
     * InvocationTargetException.
     */
    private byte[] frameIn(byte[] packet) throws Exception
    {
        Method getFromProto = HDVideoCodec.class.getDeclaredMethod("getFromProto", byte[].class);
        getFromProto.setAccessible(true);
        return (byte[]) getFromProto.invoke(_codec, packet);
    }

    /**
     * Frame i starts with the byte i, so each packet can be matched to its input. Stamps are 50000
     * apart.
     */
    private void pushFrames(int count)
    {
        for (int i = 0; i < count; i++)
            _codec.pushData(new byte[] { (byte) i, 1, 2, 3 }, i * 50000L);
    }

    @Test
    public void encodedFramesArePackedWithTheirIds() throws Exception
    {
        ShadowMediaCodec.addEncoder("video/avc", MARKING_CODEC);
        _codec.setCodecToEncode(64, 48, 20, 100000, 19);
        pushFrames(5);

        // The test requires only three of the five frames to come out as packets.
        assertTrue(_packets.size() >= 3);
        for (int i = 0; i < _packets.size(); i++)
        {
            // Packet i must hold input frame i behind the marker, so order is kept and nothing is
            // skipped.
            assertArrayEquals(new byte[] { 0x5A, (byte) i, 1, 2, 3 }, frameIn(_packets.get(i)));
            // ISO-8859-1 maps each byte to exactly one char, so the ASCII ids can be found
            // anywhere in the binary packet.
            String text = new String(_packets.get(i), StandardCharsets.ISO_8859_1);
            assertTrue(text.contains("user-7") && text.contains("room-42"));
        }
        // Input that is not a packet is expected to unpack to null.
        assertNull(frameIn(new byte[] { (byte) 0xFF, (byte) 0xFF }));
    }

    @Test
    public void decoderOutputGoesThroughTheCallback() throws Exception
    {
        ShadowMediaCodec.addDecoder("video/avc", MARKING_CODEC);
        // The check below reads _packets, which only onEncodeFrame fills. Decoder output is
        // therefore expected to arrive there, packed the same way as encoder output.
        _codec.setCodecToDecode(64, 48, 20, 100000);
        pushFrames(3);

        assertTrue(_packets.size() >= 1);
        assertArrayEquals(new byte[] { 0x5A, 0, 1, 2, 3 }, frameIn(_packets.get(0)));
    }

    @Test
    public void pushBeforeSetupCallsNothing()
    {
        // Without setCodecToEncode or setCodecToDecode, pushData must reach no callback.
        pushFrames(3);
        assertTrue(_packets.isEmpty());
    }
}

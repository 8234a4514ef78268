/*
 * Decides which 3D model state the screen should show and reads the JSON metadata out of a stored
 * binary glTF (GLB) model. classify turns the file, job and manifest facts into a Kind. button and
 * notice map that Kind to the matching label and warning text.
 */
package kr.co.obneren.garlarix3dmaker;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class ModelDisplay {
    enum Kind { NONE, PREVIOUS, LEGACY, CURRENT }

    static Kind classify(boolean fileExists, String phase, boolean manifestBroken, String manifestSourceHash, String currentSourceHash, boolean qualityChecked) {
        if (!fileExists) return Kind.NONE;
        // Any failed check falls back to PREVIOUS. An empty manifest hash counts as a mismatch
        // even when the current hash is empty as well.
        if (!"COMPLETE".equals(phase) || manifestBroken || manifestSourceHash.isEmpty() || !manifestSourceHash.equals(currentSourceHash)) return Kind.PREVIOUS;
        // A complete job whose hashes match still shows as LEGACY until the quality check has
        // passed.
        return qualityChecked ? Kind.CURRENT : Kind.LEGACY;
    }

    static String button(Kind kind) {
        if (kind == Kind.CURRENT) return "이번 생성 결과 · 3D 보기";
        if (kind == Kind.LEGACY) return "이전 방식의 3D 보기 · 수정 전 결과";
        // NONE also falls through to the label for a saved older model.
        return "저장된 이전 3D 보기 · 새 결과 아님";
    }

    static String notice(Kind kind) {
        if (kind == Kind.LEGACY) return "이전 방식으로 생성된 모델입니다. 서버 수정만으로 이 파일이 바뀌지는 않습니다. 사진을 보완한 뒤 새로 생성해 주세요.";
        if (kind == Kind.PREVIOUS) return "휴대폰에 보관된 이전 모델입니다. 새 작업의 결과가 아닙니다. 새 생성이 완료되고 파일을 받으면 결과가 바뀝니다.";
        // CURRENT and NONE carry no warning.
        return "";
    }

    static String readGlbJson(File modelFile) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(modelFile, "r")) {
            // The 20-byte minimum covers the 12-byte header plus the first chunk header. GLB
            // stores its fields little-endian, so every field except the magic is byte-reversed.
            // The declared total length must equal the real file size.
            if (input.length() < 20 || input.length() > 100L * 1024L * 1024L || input.readInt() != 0x676C5446 || Integer.reverseBytes(input.readInt()) != 2
                    || Integer.toUnsignedLong(Integer.reverseBytes(input.readInt())) != input.length()) {
                throw new IOException("Invalid GLB");
            }
            int jsonLength = Integer.reverseBytes(input.readInt());
            // The JSON chunk must hold 2 bytes to 16 MiB and must fit after byte 20. With a
            // 1000-byte file, a length of 900 reaches byte 920 and is read, while a length of 990
            // would reach byte 1010 and is rejected.
            if (jsonLength < 2 || jsonLength > (16 << 20) || 20L + jsonLength > input.length()
                    || Integer.reverseBytes(input.readInt()) != 0x4E4F534A) {
                throw new IOException("Invalid GLB metadata");
            }
            byte[] json = new byte[jsonLength];
            input.readFully(json);
            return new String(json, StandardCharsets.UTF_8);
        }
    }
}

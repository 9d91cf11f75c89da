/*
 * Immutable pair of flags telling whether the nickname and the brand each matched a configured
 * pattern.
 */
package net.caltano.nullcordx.antibot.attributeslimiter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@RequiredArgsConstructor
public final class AttributeResponse {
    private final boolean nicknameDetected;
    private final boolean brandDetected;
}

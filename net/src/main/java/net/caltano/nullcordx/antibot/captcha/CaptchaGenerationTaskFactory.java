/*
 * Functional interface, usable as a lambda or constructor reference, that builds a
 * CaptchaGenerationTask typed to the same ByteBufPacket subtype as the CaptchaHolderImpl it
 * receives, together with the ForkJoinPool passed in.
 */
package net.caltano.nullcordx.antibot.captcha;

import java.util.concurrent.ForkJoinPool;

import net.caltano.nullcordx.antibot.captcha.tasks.captcha.CaptchaGenerationTask;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;

/**
 * Represents a class that will create an extended {@link CaptchaGenerationTask} instance.
 */
@FunctionalInterface
public interface CaptchaGenerationTaskFactory<T extends ByteBufPacket> {

    CaptchaGenerationTask<T> createCaptchaGenerationTask(ForkJoinPool executor,
                                                         CaptchaHolderImpl<T> queueGenerationHolder);

}

package net.caltano.nullcordx.config.serializers;

import java.util.List;

import net.caltano.nullcordx.config.IpAddresses;
import net.caltano.nullcordx.libs.elytrium.serializer.custom.ClassSerializer;

public class IpAddressesSerializer extends ClassSerializer<IpAddresses, List<String>> {

    @Override
    public List<String> serialize(IpAddresses from) {
        return from.getOriginalList();
    }

    @Override
    public IpAddresses deserialize(List<String> from) {
        return new IpAddresses(from);
    }
}

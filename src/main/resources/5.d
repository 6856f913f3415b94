Tunnel
Select a squirrel and press 6. At the next earth wall it digs a tunnel sideways through it. Rock stops it.
#5 one more tunnel